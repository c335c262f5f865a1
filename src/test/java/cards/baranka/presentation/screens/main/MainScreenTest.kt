/*
 * Exercises MainActivity's balances screen against StandInServer. It covers card balances and
 * their refresh, the history grouped into days and stacks, older days loading on scroll, and the
 * out-of-system screen shown when the driver has no cards. balances opens the screen through the
 * drawer and waits until both cards and history are drawn. rows flattens the history table into
 * D/E/S strings, so whole sections can be compared as lists. Tests edit the client record on
 * StandInServer before or between taps, and each one starts from a reset and a sign-in.
 */
package cards.baranka.presentation.screens.main

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import backend.StandInServer
import cards.baranka.DrawerPages
import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.Shell
import cards.baranka.presentation.screens.OutOfBarankaScreen
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.Calendar
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()
    }

    @Before fun setUp() {
        TestHost.reset()
        TestHost.signIn()
    }

    /** The balances screen, reached from the drawer, once it shows its cards and the first card's days. */
    private fun balances(): Pair<MainActivity, View> {
        val activity = Shell.launch()
        DrawerPages.openEntry(activity, "Балансы")
        // Waits for both the three card views and a non-empty history, so no test sees only half
        // the screen loaded.
        TestHost.until("the cards and transactions") {
            val v = (Shell.fragment(activity) as? MainScreen)?.view
            v != null && v.findViewById<LinearLayout>(R.id.layout_cards).childCount == 3 && rows(v).isNotEmpty()
        }
        return activity to Shell.fragment(activity)!!.requireView()
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** The history as shown: day headers (D), single entries (E) and same-provider stacks (S) with their sums. */
    private fun rows(v: View): List<String> = v.findViewById<ViewGroup>(R.id.list_balance_entries).let { table ->
        (0 until table.childCount).map { table.getChildAt(it) }.mapNotNull { row ->
            when {
                // The order matters: a stack row also has balance_entry_name, so it must be
                // matched before single entries. Rows with none of these ids are dropped.
                row.findViewById<View>(R.id.balance_entry_header_date) != null -> "D " + text(row, R.id.balance_entry_header_date)
                row.findViewById<View>(R.id.balance_entry_stack_layout) != null ->
                    "S " + text(row, R.id.balance_entry_name) + " " + text(row, R.id.balance_entry_total_sum)
                row.findViewById<View>(R.id.balance_entry_name) != null ->
                    "E " + text(row, R.id.balance_entry_name) + " " + text(row, R.id.balance_entry_total_sum)
                else -> null
            }
        }
    }

    /**
     * Gives only the day of the month. Run on the 3rd, daysAgo(2) is 1, and day headers are
     * matched by that number as a prefix.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }.get(Calendar.DAY_OF_MONTH)

    private fun cardBalance(v: View, idx: Int) =
        text(v.findViewById<LinearLayout>(R.id.layout_cards).getChildAt(idx), R.id.card_balance).trim()

    @Test
    fun showsTheDriversCardsAndRefreshesOne() {
        val (activity, v) = balances()
        assertEquals("Иван Водителев", activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<TextView>(R.id.nav_data_name).text.toString())
        // Spaces group thousands, a comma separates kopecks, and whole amounts show no decimals.
        assertEquals(listOf("12 500 ₽", "3 250,50 ₽", "800 ₽"), (0..2).map { cardBalance(v, it) })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.is_working_switch_active_zone).visibility)

        val card = StandInServer.client(TestHost.PHONE).getAsJsonArray("cards")[1].asJsonObject
        val spinner = v.findViewById<LinearLayout>(R.id.layout_cards).getChildAt(1).findViewById<View>(R.id.loadingSpinner)
        // A balance of 4000.00 must show as 3 850 ₽, because the frozen 150 ₽ is subtracted: 4000
        // − 150 = 3850.
        card.addProperty("balance", "4000.00")
        // Tapping the card's loadingSpinner asks the server for this card's balance again.
        spinner.performClick()
        TestHost.until("the refreshed balance") { cardBalance(v, 1) == "3 850 ₽" }

        // Millions less the frozen 150 ₽ keep their kopecks; once it is released, its line goes.
        card.addProperty("balance", "12345678.90")
        spinner.performClick()
        // 12 345 678,90 − 150 = 12 345 528,90, and the kopecks are kept.
        TestHost.until("the millions") { cardBalance(v, 1) == "12 345 528,90 ₽" }
        card.addProperty("balanceFrozen", "0.00")
        spinner.performClick()
        TestHost.until("the whole balance") { cardBalance(v, 1) == "12 345 678,90 ₽" }
        TestHost.idle(300) // the card's own reply and the list of all balances
        // Asserted again after the pause, so a later reply must not have overwritten the value.
        assertEquals("12 345 678,90 ₽", cardBalance(v, 1))
        assertEquals(View.GONE, v.findViewById<LinearLayout>(R.id.layout_cards).getChildAt(1)
            .findViewById<View>(R.id.card_frozen_balance_container).visibility)
    }

    @Test
    fun aStackUnderOneRubleKeepsItsSignAndKopecks() {
        val history = StandInServer.client(TestHost.PHONE).getAsJsonArray("transactions")
        fun add(daysAgo: Long, time: String, amount: String) = history.add(JsonObject().apply {
            addProperty("cardId", "c1"); addProperty("date", "${LocalDate.now().minusDays(daysAgo)} $time"); addProperty("amount", amount)
            addProperty("providerId", "p9"); addProperty("providerName", "Комиссия парка"); addProperty("comment", "Комиссия")
        })
        // Day 3 sums to −1.00 + 0.50 = −0.50, and day 5 to 0.10 − 0.05 = +0.05. Each stack is
        // below one ruble, one negative and one positive.
        add(3, "10:00:00", "-1.00"); add(3, "11:00:00", "0.50")
        add(5, "10:00:00", "0.10"); add(5, "11:00:00", "-0.05")
        val (_, v) = balances()
        // The rows are passed as the message, so a failure prints the whole history.
        assertTrue(rows(v).toString(), rows(v).containsAll(listOf("S Комиссия парка (2) - 0,50", "S Комиссия парка (2) + 0,05")))
    }

    @Test
    fun groupsTheCardsHistoryByDayStacksSameProviderRunsAndAddsOlderDaysOnScroll() {
        val (_, v) = balances()
        // The first card's last seven days, newest first: a run of two orders of one provider is one stack.
        val recent = listOf("D сегодня", "E Комиссия за смену - 77,05", "S Такси Плюс (2) + 770,50")
        assertEquals(recent, rows(v).take(3))
        // The header for two days ago must start with that day's number.
        assertTrue(rows(v)[3], rows(v)[3].startsWith("D ${daysAgo(2)} "))
        assertEquals(listOf("E Заказ 6950 + 510", "E Заявка 900 - 1 000"), rows(v).drop(4))

        // A stack opens to its entries.
        val table = v.findViewById<ViewGroup>(R.id.list_balance_entries)
        val stack = (0 until table.childCount).map { table.getChildAt(it) }.first { it.findViewById<View>(R.id.balance_entry_stack_layout) != null }
        stack.findViewById<View>(R.id.balance_entry_stack_layout).performClick()
        // An expansion of 1f means the stack is fully open, and its list holds both entries.
        assertEquals(1f, stack.findViewById<ExpandableLayout>(R.id.expandable_balance_entry).expansion)
        assertEquals(2, stack.findViewById<ListView>(R.id.list_time_sum).adapter.count)

        // Scrolling past 60 % of the list brings the older days. A phone's next frame tells the scroll listeners;
        // Robolectric draws no frames.
        val scroll = v.findViewById<View>(R.id.main_scroll)
        // 100000 just scrolls to the bottom, past the threshold whatever the content height is.
        scroll.scrollTo(0, 100000)
        // dispatchOnScrollChanged is hidden, so it is called by reflection to fire the scroll
        // listeners by hand.
        ReflectionHelpers.callInstanceMethod<Unit>(scroll.viewTreeObserver, "dispatchOnScrollChanged")
        // Eight rows: the first six plus an older day's header and its stack.
        TestHost.until("the older days") { rows(v).size == 8 }
        assertTrue(rows(v)[6], rows(v)[6].startsWith("D ${daysAgo(8)} "))
        assertEquals("S Такси Плюс (2) + 550", rows(v)[7])
    }

    @Test
    fun withoutCardsItShowsThatTheDriverIsOutAndItsCloseLeadsToLogin() {
        // Replaces the client's cards with an empty array before the screen loads.
        StandInServer.client(TestHost.PHONE).add("cards", JsonArray())
        val activity = Shell.launch()
        DrawerPages.openEntry(activity, "Балансы")
        // Requires isResumed, not just presence, so the screen is actually on top.
        TestHost.until("the out-of-system screen") { activity.supportFragmentManager.fragments.any { it is OutOfBarankaScreen && it.isResumed } }

        activity.findViewById<View>(R.id.out_of_baranka_button_close).performClick()
        assertEquals(AuthorizeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Closing signs the driver out: the phone is cleared and AuthorizeActivity is started.
        assertNull(UserInfo.phone)
    }
}
