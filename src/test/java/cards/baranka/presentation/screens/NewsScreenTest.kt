/*
 * Checks the NEWS page in MainActivity and holds Drive, the helpers it shares with other tests.
 * Drive.reset resets the host and may sign in, main builds MainActivity and waits until the drawer
 * and a landing screen are in, menu taps a drawer entry by page type, news waits for the list, and
 * next picks a started activity out of Robolectric's queue. The test opens NEWS, reads each row's
 * name and date, then taps the second row and reads the details shown in the same activity.
 */
package cards.baranka.presentation.screens

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TableLayout
import android.widget.TextView


import cards.baranka.DrawerPages
import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity

import com.google.android.material.navigation.NavigationView


import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J14: the NEWS page lists the server's news; a tap opens one item's details. */
@RunWith(RobolectricTestRunner::class)
class NewsScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestHost.startServer()
    }

    /**
     * Signed in before each test, so Drive.main starts as a signed-in driver.
     */
    @Before
    fun setUp() = Drive.reset(signedIn = true)

    @Test
    fun theNewsPageListsTheServersNewsAndATapShowsOneItemsDetails() {
        val main = Drive.main()
        Drive.menu(main, AppPage.NEWS)
        val list = Drive.news(main)
        // Rows are compared in the order shown, each with the list's short date form.
        assertEquals(listOf("Новые тарифы" to "20.05.2024", "Вывод без комиссии" to "10.05.2024", "Онлайн-касса" to "28.04.2024"),
            (0 until list.childCount).map { i ->
                val row = list.getChildAt(i)
                row.findViewById<TextView>(R.id.news_name).text.toString() to row.findViewById<TextView>(R.id.news_date).text.toString()
            })

        list.getChildAt(1).performClick()
        TestHost.until("the details") { main.findViewById<TextView>(R.id.title_news)?.text?.toString() == "Вывод без комиссии" }
        // The details show the full timestamp rather than the list's short date.
        assertEquals("2024-05-10 09:30:00", main.findViewById<TextView>(R.id.date_news).text.toString())
        assertEquals("В мае вывод средств без комиссии.", main.findViewById<TextView>(R.id.text_news).text.toString().trim())
    }
}

/** What the job tests of news, push, referral and web pages share: the drawer and the next activity. */
object Drive {
    /**
     * Reset always runs; signing in is skipped when a test needs a signed-out start.
     */
    fun reset(signedIn: Boolean) {
        TestHost.reset()
        if (signedIn) TestHost.signIn()
    }

    /** MainActivity of a signed-in driver, once its drawer holds the server's pages and its landing screen is shown. */
    fun main(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Leaving the dashboard before its widgets are in makes StartScreen's late reply fail, so they are awaited too.
        TestHost.until("the drawer and the landing screen") {
            // The drawer's menu must have entries and some resumed fragment must count as landed.
            main.findViewById<NavigationView>(R.id.nav_view).menu.size() > 0 && main.supportFragmentManager.fragments.any {
                it.isResumed && (it !is StartScreen || main.findViewById<View>(R.id.webBanner)?.visibility == View.VISIBLE)
            }
        }
        return main
    }

    /** Taps the drawer entry of that page type, as the user does. */
    fun menu(main: MainActivity, type: AppPage) =
        DrawerPages.openEntry(main, UserInfo.appPages!!.pages!!.first { it.type == type.type }.title!!)

    /** The news list of the NewsScreen shown in MainActivity, once the server's news are in. */
    fun news(main: MainActivity): TableLayout {
        // Null-safe: the table may not exist yet while NewsScreen is being added, and a missing
        // table counts as zero rows.
        TestHost.until("the news") { main.findViewById<TableLayout>(R.id.list_news_entries)?.childCount ?: 0 > 0 }
        return main.findViewById(R.id.list_news_entries)
    }

    /** The next activity of class [cls] that [from] starts (others on the way are passed over), created and resumed. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        // Each nextStartedActivity call takes one intent off the queue, so intents of other
        // classes are dropped on the way; the last one taken is kept for building.
        TestHost.until("${cls.simpleName} to start") { shadowOf(from).nextStartedActivity?.also { intent = it }?.component?.className == cls.name }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
