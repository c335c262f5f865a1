/*
 * Hosts the cash-box screens in one fragment container and picks which one to show from the intent
 * that started it. onCreate copies the intent extras into fields, onStart shows a first fragment
 * only when the container is empty, and createFragment performs every swap. startFragment holds a
 * FragmentType ordinal and lastFragment a LastScreen ordinal. The second one decides what Back
 * does: it opens the check list, returns to MainActivity's start state, or uses the normal back
 * stack.
 */
package cards.baranka.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.local.AppPage
import cards.baranka.presentation.screens.cash.CashCheckListScreen
import cards.baranka.presentation.screens.cash.CashMainScreen
import cards.baranka.presentation.screens.cash.CashQRScreen
import cards.baranka.presentation.utils.AppState

class OnlineCashActivity : GenericActivityNavBar() {
    /**
     * Check id, creation date and url come from the "id", "creationDate" and "url" extras and are
     * passed only to the QR screen.
     */
    var checkId:String? = ""
    var creationDate:String? = ""
    var url:String? = ""
    var startFragment:Int = FragmentType.CASH_MAIN_SCREEN.ordinal
    var lastFragment:Int = LastScreen.NONE.ordinal

    override fun getCurrentAppPage(): AppPage {
        return AppPage.CASHBOX
    }

    /**
     * These ordinals travel in the lastFragment extra. They match FragmentType for 1 and 2, but
     * index 3 is START_SCREEN here and CHECK_QR there, so values of the two kinds must not be
     * compared with each other.
     */
    enum class LastScreen {
        NONE,
        CASH_MAIN_SCREEN,
        CHECK_LIST,
        START_SCREEN;
        companion object {
            /**
             * Maps an ordinal back to its entry by a linear search: 2 gives CHECK_LIST, while null
             * or any index outside 0..3 gives NONE.
             */
            fun getLastScreen(pageType: Int?): LastScreen {
                if(pageType == null) return NONE
                for (page in LastScreen.values()) {
                    if (pageType == page.ordinal) {
                        return page
                    }
                }
                return NONE
            }
        }
    }

    enum class FragmentType(){
        NONE,
        CASH_MAIN_SCREEN,
        CHECK_LIST,
        CHECK_QR
    }
    companion object{
        const val LAST_FRAGMENT_KEY: String = "lastFragment"
        const val START_FRAGMENT_KEY: String = "startFragment"
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_cash)
        // The extras are read by literal keys that equal START_FRAGMENT_KEY and LAST_FRAGMENT_KEY.
        startFragment = intent.getIntExtra("startFragment", FragmentType.CASH_MAIN_SCREEN.ordinal)
        checkId = intent.getStringExtra("id")
        creationDate = intent.getStringExtra("creationDate")
        url = intent.getStringExtra("url")
        lastFragment = intent.getIntExtra("lastFragment", LastScreen.NONE.ordinal)
        Log.d("myLog cash", " createFragment lastFragment: $lastFragment")
    }

    fun createFragment(fragment: Fragment) {
        Log.d("myLog", " createFragment fragment:$fragment")
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                Log.d("myLog", " transaction.replace ")

                transaction.replace(R.id.onlineCashFragmentContainer, fragment)
                // The first screen is not put on the back stack, so Back from it leaves the
                // activity instead of emptying the container.
                if (fragmentManager.findFragmentById(R.id.onlineCashFragmentContainer) != null) transaction.addToBackStack(null)
                transaction.commit()
                // After the first screen is shown, the intent's choice is not repeated.
                startFragment = FragmentType.CASH_MAIN_SCREEN.ordinal

    }

    override fun onStart() {
        super.onStart()
        Log.d("myLog cash", " onStart startFragment: $startFragment lastFragment: $lastFragment")
        // onStart runs on every return to the foreground: a screen already shown stays.
        if (supportFragmentManager.findFragmentById(R.id.onlineCashFragmentContainer) != null) return
        // Trace: startFragment 1 shows the main screen and 2 shows the check list. Any other value
        // shows the QR screen only when lastFragment is 3 (START_SCREEN), so startFragment 3 with
        // lastFragment 0 falls back to the main screen.
        if(startFragment == FragmentType.CASH_MAIN_SCREEN.ordinal){
            createFragment(CashMainScreen.getInstance())
        } else if(startFragment == FragmentType.CHECK_LIST.ordinal){
            createFragment(CashCheckListScreen.getInstance(FragmentType.NONE.ordinal))
        } else if(lastFragment == LastScreen.START_SCREEN.ordinal) {
            createFragment(CashQRScreen.getInstance(checkId, creationDate, url, lastFragment))
        } else {
            createFragment(CashMainScreen.getInstance())
        }
    }

    fun setToolbarTitle(title: String) {
        navbarTitle = title
    }

    fun setMenuHeaderVisibility(isVisible: Boolean) {
        headerVisibility = isVisible
    }

    /**
     * Calls the base Back handling twice and skips the lastFragment routing in this class's
     * onBackPressed.
     */
    fun doubleBackPressed() {
        super.onBackPressed()
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // When lastFragment is CHECK_LIST, Back pushes a fresh check list onto the back stack
        // instead of popping, so the stack grows with each such press.
        if(lastFragment == LastScreen.CHECK_LIST.ordinal) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager?.beginTransaction()
            transaction?.replace(
                R.id.onlineCashFragmentContainer,
                CashCheckListScreen.getInstance(FragmentType.NONE.ordinal)
            )
            transaction?.addToBackStack(null)
            transaction?.commit()
        } else if (lastFragment == LastScreen.START_SCREEN.ordinal) {
            // Return to the start screen of the main activity
            GlobalData.changeAppState = AppState.Start
            val mainActivity = MainActivity.instance

            if (mainActivity != null) {
                mainActivity.setFragment(AppState.Start)
            }
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and finishes
            // the activities above it, this one included, instead of stacking a new copy.
            val intent = Intent(this, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

}
