/*
 * Drives MainActivity, the drawer shell, under Robolectric against the server TestHost starts once
 * per class, with every test signing in afresh. Shell resets the static screen state the activity
 * reads on start, grants the location permission, builds the activity through setup and waits for
 * the drawer menu and the dashboard's progress bar before handing it over. The tests walk every
 * drawer entry the server lists and compare the screen reached with the one expected for its page
 * type. They also check that change-user clears UserInfo and ends the server session, that an
 * empty page list leaves an empty menu, and how the drawer behaves in another activity over a
 * stopped shell.
 */
package cards.baranka.presentation.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.StandInServer
import cards.baranka.DrawerPages
import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.GlobalData
import cards.baranka.data.callbacks.ICallbackClientCards
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.local.UserInfo
import cards.baranka.data.server.TaxiApi
import cards.baranka.jumper.JumperActivity
import cards.baranka.presentation.screens.NewsScreen
import cards.baranka.presentation.screens.RequisitesScreenNew
import cards.baranka.presentation.screens.StartScreen
import cards.baranka.presentation.screens.main.MainScreen
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity
import cards.baranka.presentation.utils.AppState
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** What the main-shell tests share: a fresh start of MainActivity as the PIN screen starts it. */
internal object Shell {
    /**
     * A new process: no screen asked for yet, the first card chosen, the location permission given before (so no
     * permission screen comes up); then MainActivity with its drawer built.
     */
    fun launch(): MainActivity = launched().get()

    /** As [launch], with the controller that moves the shell through its lifecycle. */
    fun launched(): ActivityController<MainActivity> {
        // GlobalData and MainActivity's companion field are static, so they carry over from
        // earlier tests in the same process unless they are set here, before the activity is
        // built.
        GlobalData.changeAppState = null
        GlobalData.lastAppState = AppState.Start
        MainActivity.currentCardsIndexInStartScreen = 0
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted on the application's shadow before the build, so the activity
        // already holds it when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // setup() takes the activity through create, start, post-create and resume, so it comes
        // back resumed.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        // The check is for menu entries, not just the view, so the shell is only used once its
        // entries are there.
        TestHost.until("the drawer menu") { activity.findViewById<NavigationView>(R.id.nav_view).menu.size() > 0 }
        // The landing dashboard has its widgets before the driver moves on, as on a phone.
        TestHost.until("the dashboard's widgets") { activity.findViewById<View>(R.id.startProgressBar)?.visibility == View.GONE }
        return controller
    }

    /**
     * Gives null when main_fragment_layout holds no fragment; the tests tell which screen is
     * showing by comparing this fragment's class.
     */
    fun fragment(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.main_fragment_layout)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /**
         * Starts the server once, before any test in the class builds an activity.
         */
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()
    }

    @Before fun setUp() {
        // Reset comes before signIn so that the saved login is not wiped by the reset.
        TestHost.reset()
        TestHost.signIn()
    }

    @Test
    fun landsOnTheServersFirstPageAndEveryDrawerEntryReachesItsScreen() {
        val activity = Shell.launch()
        TestHost.until("the dashboard, the first page") { Shell.fragment(activity) is StartScreen }
        assertEquals("Иван", UserInfo.clientInfo?.firstName)

        // The !! makes the test fail if the server sent no pages; the menu check that follows
        // expects one drawer entry per page.
        val pages = UserInfo.appPages!!.pages!!
        assertEquals(pages.size, activity.findViewById<NavigationView>(R.id.nav_view).menu.size())
        // The server's order backwards, so that the dashboard, already shown, is asked for after another screen.
        for (page in pages.reversed()) {
            DrawerPages.openEntry(activity, page.title!!)
            // nextStartedActivity takes the intent off the queue, so one entry's start cannot be
            // read again as the next entry's result.
            val started = shadowOf(activity).nextStartedActivity
            val taxiShown = activity.findViewById<View>(R.id.taxi_screen_title_text_view)?.isShown == true
            // A started activity takes precedence, then the taximeter title, then the fragment
            // class. For a CASHBOX page, the started intent names OnlineCashActivity, so that
            // class is taken even though the shell's fragment is unchanged.
            val reached = started?.component?.className ?: if (taxiShown) "taxi" else Shell.fragment(activity)?.javaClass?.name
            // An unknown type gives a message string that matches no reached value, so the
            // assertion fails.
            val expected = when (page.type) {
                "DASHBOARD" -> StartScreen::class.java.name
                "BALANCES" -> MainScreen::class.java.name
                "TAXIMETER" -> "taxi"
                "CASHBOX" -> OnlineCashActivity::class.java.name
                "WITHDRAWALS" -> ClientTicketsActivity::class.java.name
                "JUMPER" -> JumperActivity::class.java.name
                "REQUISITES" -> RequisitesScreenNew::class.java.name
                "REFERAL_BONUSES" -> ReferralProgramActivity::class.java.name
                "REFER_FRIEND" -> ReferralActivity::class.java.name
                "START_WORK" -> ReferalActivity::class.java.name
                "NEWS" -> NewsScreen::class.java.name
                "CONTACTS" -> ContactsActivity::class.java.name
                else -> "no screen for ${page.type}"
            }
            // The page title is the assertion message, so a failure names the drawer entry.
            assertEquals(page.title, expected, reached)
            // Only START_WORK is checked for the address it carries in LOADING_URL. The !! holds
            // because that page must have started an activity.
            if (page.type == "START_WORK") assertEquals(page.data?.url, started!!.getStringExtra("LOADING_URL"))
        }
    }

    @Test
    fun changeUserLogsOutClearsUserInfoAndReturnsToWelcome() {
        val activity = Shell.launch()
        // The change-user view is in the drawer header, so the drawer is opened and
        // DrawerPages.frames runs for it before the click.
        activity.openNavDrawer()
        DrawerPages.frames(activity)
        activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<TextView>(R.id.nav_change_user).performClick()
        // Waits until the shell has started WelcomeActivity.
        TestHost.until("the logout") { shadowOf(activity).nextStartedActivity?.component?.className == WelcomeActivity::class.java.name }
        // The logged-out shell does not stay behind the welcome screen.
        assertTrue(activity.isFinishing)

        // All three login fields must be null after the logout, not just hidden.
        assertNull(UserInfo.phone)
        assertNull(UserInfo.customerId)
        assertNull(UserInfo.clientInfo)
        // The server has signed the driver out: his balances are refused now.
        var refused: String? = null
        // The saved phone and device id are sent straight to the API, bypassing the app's screens,
        // to see what the server now answers.
        TaxiApi.getBDriverBalances(TestHost.PHONE, TestHost.DEVICE_ID, object : ICallbackClientCards {
            // Success stores an empty string, so an accepted request still ends the wait but fails
            // the isNotEmpty check below.
            override fun Success(cards: List<ApiResponseClientCards.CardInfo>) { refused = "" }
            override fun fail(error: String) { refused = error }
            override fun error(t: Throwable) { refused = t.toString() }
        })
        // refused stays null until one of the three callbacks has run.
        TestHost.until("the balances reply") { refused != null }
        assertTrue(refused!!.isNotEmpty())
    }

    @Test
    fun aServerWithoutPagesLeavesTheDrawerEmpty() {
        // The empty page list is set up before the activity is built, so its first request already
        // gets it.
        StandInServer.noAppPages()
        val activity = DrawerPages.main().get()
        // A non-null appPages shows that the reply has arrived. The extra idle time lets any late
        // menu build happen before the count is checked.
        TestHost.until("the pages") { UserInfo.appPages != null }
        TestHost.idle(500)
        assertEquals(0, activity.findViewById<NavigationView>(R.id.nav_view).menu.size())
    }

    /** The drawer of a page that is an activity of its own, over the stopped shell. */
    @Test
    fun anotherActivitysDrawerReshowsTheShellsPageGoesNowhereWhenClosedBareAndChangeUserLeavesNoScreenBehind() {
        // The controller is kept so that the shell can be paused, saved and stopped later, as when
        // another activity covers it.
        val shell = Shell.launched()
        val activity = shell.get()
        DrawerPages.openEntry(activity, "Реквизиты")
        TestHost.until("the requisites") { Shell.fragment(activity) is RequisitesScreenNew }
        // ReferralActivity is built from the intent that DrawerPages.drawerPage gives for its
        // entry, so it opens as a drawer pick would open it.
        val referral = Robolectric.buildActivity(ReferralActivity::class.java,
            DrawerPages.drawerPage(activity, "Пригласить друга", ReferralActivity::class.java)).setup().get()
        // Pause, save state, then stop: the order a backgrounded activity goes through.
        shell.pause().saveInstanceState(Bundle()).stop()
        DrawerPages.openEntry(referral, "Реквизиты")
        // Picking the page the shell already holds starts MainActivity again from the other
        // activity.
        DrawerPages.started(referral, MainActivity::class.java)

        DrawerPages.openEntry(referral, "Онлайн-касса")
        DrawerPages.started(referral, OnlineCashActivity::class.java)
        // Back on the invitation, the drawer opened and closed without a pick
        referral.openNavDrawer()
        DrawerPages.frames(referral)
        referral.closeNavDrawer()
        DrawerPages.frames(referral)
        // Opening and closing the drawer without a pick must queue no start at all.
        assertNull(shadowOf(referral).nextStartedActivity)

        referral.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<TextView>(R.id.nav_change_user).performClick()
        val welcome = shadowOf(referral).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        // The bitwise and is non-zero only when CLEAR_TASK is set, which takes the stopped shell
        // off the task along with the referral screen.
        assertTrue(welcome.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
