/*
 * Base fragment for screens that tracks its host activity between attach and detach and pushes
 * other fragments into the main container. A pushing screen can register a one-shot callback on
 * the pushed screen, which runs at that screen's next onStart. Each onStart also asks for fine
 * location permission in a main-thread coroutine, unless a global flag already records it as
 * granted. On success it tells the activity's MainViewModel, and on denial it offers a retry
 * dialog. Subclasses supply show, hide and the visibility check.
 */
package cards.baranka.presentation.screens

import android.Manifest
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.screens.main.MainViewModel

import com.github.florent37.runtimepermission.kotlin.PermissionException
import com.github.florent37.runtimepermission.kotlin.coroutines.experimental.askPermission

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.android.viewmodel.ext.android.viewModelByClass

abstract class Screen : Fragment() {

    interface OnCompleteListener {
        fun onComplete()
    }

    /**
     * Set by the pushing screen through pushFragment before this screen is added, then consumed
     * and cleared in onStart so it fires only once.
     */
    private var onCompleteListener: OnCompleteListener? = null
    private var mOnCompletionFunction: (() -> Unit)? = null

    var myActivity: FragmentActivity? = null

    /**
     * Parent job of scope, so coroutines launched by observeUserLocation run as its children on
     * the main dispatcher.
     */
    private val job = Job()
    val scope = CoroutineScope(Dispatchers.Main + job)

    protected fun hideKeyboard() {
        try {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Falls back to a fresh View's window token when nothing has focus, and the
            // surrounding try swallows any exception.
            imm?.hideSoftInputFromWindow((activity?.currentFocus ?: View(activity)).windowToken, 0)
        } catch (e: Exception) {
        }
    }

    fun dpToPx(dp: Float): Float {
        // Returns 0 when the fragment has no activity. For example, 16 dp at densityDpi 480 gives
        // 16 × 480 / 160 = 48 px.
        val displayMetrics = activity?.resources?.displayMetrics ?: return 0f
        return dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    protected fun pushFragment(fragment: Fragment) {
        // Refreshes myActivity from the current context on each push instead of relying on
        // onAttach having set it.
        myActivity = context as FragmentActivity
        if (fragment.isAdded) {
            // Re-attach an already added fragment so that its view is recreated
            myActivity?.supportFragmentManager
                ?.beginTransaction()
                ?.detach(fragment)
                ?.attach(fragment)
                ?.commit()
        } else {
            // New fragments are added on top of main_fragment_layout rather than replacing it, and
            // go on the back stack so that Back pops them.
            myActivity?.supportFragmentManager
                ?.beginTransaction()
                ?.apply {
                    add(R.id.main_fragment_layout, fragment)
                    addToBackStack(null)
                    commit()
                }
        }
    }
    protected fun pushFragment(fragment: Screen, completion: OnCompleteListener) {
        // The completion is stored on the target screen, not on this one, so it runs when the
        // pushed screen starts.
        fragment.onCompleteListener = completion
        pushFragment(fragment)
    }
    protected fun pushFragment(fragment: Screen, completion: (() -> (Unit))) {
        fragment.mOnCompletionFunction = completion
        pushFragment(fragment)
    }

    abstract fun show()
    abstract fun hide()
    abstract fun isCurrentScreenVisible(): Boolean

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        myActivity = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        myActivity = null
    }

    override fun onStart() {
        super.onStart()
        // The permission request starts asynchronously, and then the listener and the function run
        // in that order. Each is cleared after its call so that later restarts do not repeat it.
        observeUserLocation()
        onCompleteListener?.onComplete()
        onCompleteListener = null
        mOnCompletionFunction?.invoke()
        mOnCompletionFunction = null
    }

    protected fun onBackPressed() {
        activity?.onBackPressed()
    }

    /**
     * Linear search for the first page whose type matches. Returns an empty string when there are
     * no pages, no page matches, or the matching title is null.
     */
    fun getTitleFromAppPage(appPage: AppPage): String {
        var result = ""
        val appPages = UserInfo.appPages?.pages
        appPages?.let { pages ->
            for (i in pages.indices) {
                val page = pages[i]

                    if (page.type == appPage.type) {
                        result = page.title ?: ""
                        break
                    }

            }
        }
        return result
    }

    fun observeUserLocation() {
        // The flag is global, so once any screen sets it, no screen asks again.
        if (!GlobalData.havePermissionLocation)
            scope.launch {
                try {
                    val mainViewModel by (activity as FragmentActivity).viewModelByClass(MainViewModel::class)
                    // Suspends until the user answers. A refusal throws PermissionException and
                    // skips the flag update and the view model call.
                    activity?.askPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    GlobalData.havePermissionLocation = true
                    mainViewModel.onPermissionGranted()
                } catch (e: PermissionException) {
                    val context = this@Screen.context
                    // The dialog appears only for a denial while the fragment still has a context.
                    // Otherwise the exception is dropped and the next onStart asks again.
                    if (e.hasDenied() && context != null) {
                        AlertDialog.Builder(context)
                            .setMessage("Для работы приложения необходимо предоставить разрешения")
                            .setPositiveButton(
                                "ОК"
                            ) { dialog, which ->
                                e.askAgain()
                            }
                            .setNegativeButton("Отмена") { dialog, which -> dialog.dismiss() }
                            .show()
                    }
                }
            }
    }

}
