/*
 * Shows a receipt's QR code, built from the url argument, together with its id and creation date,
 * and lets the user delete the receipt or leave the screen. getInstance packs the values into the
 * fragment arguments, onCreateView copies them into fields, and onStart wires the buttons, draws
 * the bitmap and tries to raise the screen brightness. Brightness changes go through
 * checkWriteSettingsPermission, which either writes the system setting or opens the settings page.
 * The saved level and isBrightnessChanged let onDestroyView restore the old brightness, and
 * lastFragment decides where the cancel and delete actions lead.
 */
package cards.baranka.presentation.screens.cash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.callbacks.ICallbackRemoveClientCheck
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.activities.OnlineCashActivity.FragmentType
import cards.baranka.presentation.activities.OnlineCashActivity.LastScreen
import cards.baranka.presentation.screens.Screen
import cards.baranka.presentation.utils.AppState

import net.glxn.qrgen.android.QRCode

class CashQRScreen : Screen() {

    /**
     * Request codes passed to checkWriteSettingsPermission and compared in
     * onRequestPermissionsResult; they choose between raising and restoring the brightness.
     */
    private val writeSettingsPermissionCodeIncreaseBrightness = 1
    private val writeSettingsPermissionCodeRevertBrightness = 2
    /**
     * System brightness read just before the first raise; it stays 0 until increaseBrightness
     * runs.
     */
    private var curBrightness = 0
    /**
     * True from a raise until the revert; onDestroyView restores the brightness only when this is
     * set.
     */
    private var isBrightnessChanged = false
    /**
     * Makes the settings page open at most once per fragment instance, even though onStart checks
     * on every start.
     */
    private var isWriteSettingsAsked = false

    /**
     * Shown on screen, appended to the delete prompt and sent with the remove request.
     */
    internal var checkId: String? = ""
    private var creationDate: String? = ""
    private var url: String? = ""
    /**
     * Chosen from the int the factory stored; a missing argument reads as 0 before conversion.
     */
    internal var lastFragment: LastScreen? = LastScreen.NONE


    @SuppressWarnings("deprecation")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Runs before inflation so that the fields are filled before onStart reads them.
        getValuesFromArguments()
        return inflater.inflate(R.layout.fragment_cash_qr, container, false)
    }

    private fun getValuesFromArguments() {
        // getString with a default returns "" for a missing or null entry, so null appears only
        // when arguments itself is null.
        checkId = arguments?.getString(ID_KEY, "")
        creationDate = arguments?.getString(CREATION_DATE_KEY, "")
        url = arguments?.getString(URL_KEY, "")
        // The key is the literal that getInstance writes; with no arguments, getLastScreen
        // receives null.
        lastFragment = LastScreen.getLastScreen(arguments?.getInt("lastFragment", 0))
    }


    override fun onStart() {
        super.onStart()
        (activity as OnlineCashActivity?)?.setMenuHeaderVisibility(false)
        // Listeners are set again on every start; each call replaces the previous listener.
        requireView().findViewById<TextView>(R.id.buttonCheckDelete)
            .setOnClickListener { showCheckDeleteDialog() }
        requireView().findViewById<ImageView>(R.id.buttonCancel).setOnClickListener {
            Log.d("myLog cash", " buttonCancel lastFragment: $lastFragment")
            when (lastFragment) {
                // From the start screen, the app state is reset and MainActivity is brought
                // forward: CLEAR_TOP closes activities above an existing MainActivity, and
                // SINGLE_TOP delivers the intent to that instance instead of creating a new one.
                LastScreen.START_SCREEN -> {
                    GlobalData.changeAppState = AppState.Start
                    MainActivity.instance?.setFragment(AppState.Start)
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
                else -> activity?.onBackPressed()
            }
        }
        // Built on every start, so the bitmap follows the current screen width.
        setQRCode()
        requireView().findViewById<TextView>(R.id.checkNumber).text = checkId
        requireView().findViewById<TextView>(R.id.checkDate).text = creationDate
        // Raising is attempted on each start; when the permission is missing, only the first start
        // opens the settings page.
        checkWriteSettingsPermission(writeSettingsPermissionCodeIncreaseBrightness)
    }


    override fun onDestroyView() {
        if (isBrightnessChanged) {
            // The restore path never opens the settings page; if the permission has been withdrawn
            // by now, the brightness stays raised.
            checkWriteSettingsPermission(writeSettingsPermissionCodeRevertBrightness)
        }
        super.onDestroyView()
    }

    @SuppressWarnings("deprecation")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Empty arrays, as from an interrupted request, are ignored.
        if (permissions.isEmpty() || grantResults.isEmpty()) return
        if (requestCode == writeSettingsPermissionCodeIncreaseBrightness) {
            // Reads the result for WRITE_SETTINGS; only a granted result raises the brightness.
            if (grantResults[permissions.binarySearch(Manifest.permission.WRITE_SETTINGS)] == PackageManager.PERMISSION_GRANTED) {
                increaseBrightness()
            }
        } else if (requestCode == writeSettingsPermissionCodeRevertBrightness) {
            if (grantResults[permissions.binarySearch(Manifest.permission.WRITE_SETTINGS)] == PackageManager.PERMISSION_GRANTED) {
                revertBrightness()
            }
        }
    }

    /**
     * The Screen hooks are no-ops here, and the screen always reports itself as visible.
     */
    override fun hide() {}

    override fun show() {}

    override fun isCurrentScreenVisible(): Boolean {
        return true
    }

    @SuppressWarnings("deprecation")
    private fun checkWriteSettingsPermission(permissionCode: Int) {
        // A detached fragment has no context, so nothing is checked or changed.
        if (context == null) return
        // From Android 6 WRITE_SETTINGS is a special permission: the user grants it on a settings
        // page, and only canWrite reports it.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        } else ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_SETTINGS)
        when (permission) {
            PackageManager.PERMISSION_GRANTED -> {
                if (permissionCode == writeSettingsPermissionCodeIncreaseBrightness) {
                    increaseBrightness()
                } else if (permissionCode == writeSettingsPermissionCodeRevertBrightness) {
                    revertBrightness()
                }
            }
            // When the permission is missing, the app's page of that setting opens, once per
            // screen, to raise the brightness; coming back runs onStart, which checks again.
            PackageManager.PERMISSION_DENIED -> {
                // Only the raise request opens the page, and only once, guarded by
                // isWriteSettingsAsked.
                if (permissionCode == writeSettingsPermissionCodeIncreaseBrightness && !isWriteSettingsAsked) {
                    isWriteSettingsAsked = true
                    startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context!!.packageName)))
                }
            }
        }
    }

    private fun increaseBrightness() {
        // Stores the system brightness before overwriting it, so revertBrightness can put it back;
        // until then curBrightness is 0. A start before the revert keeps it: the system now holds 250.
        if (!isBrightnessChanged) curBrightness = Settings.System.getInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        isBrightnessChanged = true
        Settings.System.putInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 250)
        Settings.System.getInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    }

    private fun revertBrightness() {
        // Writes back the level saved by the first raise and clears the flag, so the next raise
        // reads the system value again.
        Settings.System.putInt(activity?.contentResolver, Settings.System.SCREEN_BRIGHTNESS, curBrightness)
        isBrightnessChanged = false
    }

    private fun setQRCode() {
        // The side is 80% of the screen width in dp, converted by dpToPx; for example, a 360 dp
        // screen gives 288 dp before conversion. It is truncated to int for a square bitmap.
        val imageSize = dpToPx(0.8f * resources.configuration.screenWidthDp)
        // QRGen encodes the url text into a bitmap of the given width and height.
        val bitmap = QRCode.from(url).withSize(imageSize.toInt(), imageSize.toInt()).bitmap()
        requireView().findViewById<ImageView>(R.id.checkImage).setImageBitmap(bitmap)
    }

    private fun showCheckDeleteDialog(){
        context?.let {
            // The check id is appended directly to the resource text, with no separator added
            // here.
            val message = it.getString(R.string.delete_check_alert_title) + checkId
            val builder = AlertDialog.Builder(it)
            builder.setMessage(message)
            // The remove request is sent, and the navigation below is not inside the callbacks, so
            // it runs whatever the outcome.
            builder.setPositiveButton("ДА") { dialog, _ ->
                TaxiApi.removeBClientCheck(
                    UserInfo.phone,
                    UserInfo.deviceId,
                    checkId,
                    object : ICallbackRemoveClientCheck {
                        override fun Success() {
                            // The toast appears only if the fragment is still attached when the
                            // success callback arrives.
                            activity?.let{
                                Toast.makeText(it, "Чек удален.", Toast.LENGTH_SHORT).show()
                            }
                        }
                        // Failures and exceptions are only logged; the user is not told.
                        override fun fail(error: String) {
                            Log.d("myLog", "CheckDelete error $error")
                        }
                        override fun error(throwable: Throwable) {
                            Log.d("myLog", "CheckDelete throwable $throwable")
                        }
                    }
                )
                Log.d("myLog cash", " showCheckDeleteDialog lastFragment: $lastFragment")
                //возврат к предыдущему фрагменту
                when (lastFragment) {
                    // Returning to the list puts a new list screen in the container and adds the
                    // transaction to the back stack.
                    LastScreen.CHECK_LIST -> {
                        val manager = activity?.supportFragmentManager
                        manager?.beginTransaction()?.apply {
                            replace(R.id.onlineCashFragmentContainer, CashCheckListScreen.getInstance(FragmentType.NONE.ordinal))
                            addToBackStack(null)
                            commit()
                        }
                    }
                    // Same exit as the cancel button's start-screen case.
                    LastScreen.START_SCREEN -> {
                        GlobalData.changeAppState = AppState.Start
                        MainActivity.instance?.setFragment(AppState.Start)
                        val intent = Intent(activity, MainActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                    else -> {
                        // Other origins dismiss the dialog and go back one step.
                        dialog.dismiss()
                        activity?.onBackPressed()
                    }
                }
            }
            builder.setNegativeButton("НЕТ") { dialog, _ -> dialog.dismiss() }
            // show returns the dialog, whose window background is dimmed to 0.8.
            builder.show()?.window?.setDimAmount(0.8f)
        }
    }

    companion object {
        const val ID_KEY = "id"
        const val CREATION_DATE_KEY = "creationDate"
        const val URL_KEY = "url"

        @Synchronized
        fun getInstance(checkId: String?, creationDate: String?,  url: String?, lastScreen: Int): CashQRScreen {
            val instance = CashQRScreen()
            val args = Bundle()
            args.putString(ID_KEY, checkId)
            args.putString(CREATION_DATE_KEY, creationDate)
            args.putString(URL_KEY, url)
            args.putInt("lastFragment", lastScreen)
            instance.arguments = args
            return instance
        }

    }
}
