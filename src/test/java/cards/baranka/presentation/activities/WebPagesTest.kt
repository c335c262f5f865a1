/*
 * Checks where the app opens its in-app web pages, reading the address each WebView was told to
 * load from its Robolectric shadow. The start-work entry and the dashboard banner, the one-time
 * start page after registration, the contacts page from the welcome screen and from the drawer,
 * and the chat screen's back press are covered. Every expected address is the server's base plus a
 * path.
 */
package cards.baranka.presentation.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView

import backend.StandInServer

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.screens.Drive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J23 the start-work and internal pages, J6 contacts, J26 the chat screen: in-app web pages and where they are opened. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestHost.startServer()
    }

    /**
     * base is what StandInServer.start() returns; each expected address is this plus a path.
     */
    private val base = StandInServer.start()

    @Before
    fun setUp() = Drive.reset(signedIn = true)

    /** The URL the activity's WebView was told to load, once it has been. */
    private fun loaded(a: Activity): String {
        val web = a.findViewById<WebView>(R.id.web_view)
        // A load may come after the activity is built, so the check waits for any loaded address
        // first.
        TestHost.until("a page load") { shadowOf(web).lastLoadedUrl != null }
        return shadowOf(web).lastLoadedUrl
    }

    @Test
    fun startWorkInTheDrawerAndTheDashboardsInternalBannerOpenTheirPagesInTheApp() {
        val main = Drive.main()
        Drive.menu(main, AppPage.START_WORK)
        // The start-work entry opens ReferalActivity, whose WebView loads the start page.
        assertEquals(base + "pages/start", loaded(Drive.next(main, ReferalActivity::class.java)))

        val banner = main.findViewById<View>(R.id.webBanner)
        TestHost.until("the banner") { banner.visibility == View.VISIBLE }
        banner.performClick()
        assertEquals(base + "pages/promo", loaded(Drive.next(main, ReferalActivity::class.java)))
    }

    @Test
    fun theFirstVisitAfterRegistrationShowsTheStartPageOnce() {
        // As RegistrationScreen starts it once the new driver's PIN is saved.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("openScreen", "startWork")
        val main = Drive.main(intent)
        // The dashboard lands first; the start page waits for the balances.
        Drive.menu(main, AppPage.BALANCES)
        assertEquals(base + "pages/start", loaded(Drive.next(main, ReferalActivity::class.java)))
        // Showing the start page sets the flag that keeps it from being shown again.
        assertTrue(UserInfo.isStarterUrlShown)

        Drive.menu(main, AppPage.BALANCES)
        TestHost.idle(1000)
        // Empties every start queued in that second second, ignoring intents without a component.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
        assertFalse(started.contains(ReferalActivity::class.java.name))
    }

    @Test
    fun contactsOpenFromWelcomesInfoButtonAndFromTheDrawer() {
        // Clearing the login shows the welcome screen as a signed-out driver sees it.
        UserInfo.clear()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.button_info).performClick()
        val welcomeContacts = Drive.next(welcome, WelcomeContactsActivity::class.java)
        assertEquals(base + "pages/contacts", loaded(welcomeContacts))

        TestHost.signIn()
        val main = Drive.main()
        Drive.menu(main, AppPage.CONTACTS)
        val contacts = Drive.next(main, ContactsActivity::class.java)
        assertEquals(base + "pages/contacts", loaded(contacts))

        // A phone link on a device without a dialer: the link is ignored on both pages
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        for (page in listOf(welcomeContacts, contacts)) {
            val web = page.findViewById<WebView>(R.id.web_view)
            // True means the WebView does not load the phone link itself.
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "tel:+74951234567"))
        }
    }

    @Test
    fun theChatScreenOpensAndGoesBack() {
        Drive.main()
        val jivo = Robolectric.buildActivity(JivoActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, jivo.findViewById<View>(R.id.web_view).visibility)
        // A back press on the chat screen finishes it.
        jivo.onBackPressed()
        assertTrue(jivo.isFinishing)
    }
}
