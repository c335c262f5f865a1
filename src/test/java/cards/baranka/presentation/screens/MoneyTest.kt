/*
 * Drives the driver's money screens in MainActivity under Robolectric against the test server:
 * topping one card up from another, withdrawing into a payment request, and the requests list in
 * ClientTicketsActivity. The companion's step and until move the main looper's fake clock and wait
 * in real time for the server's replies. main, drawer, balances and shown build on them to reach a
 * screen. Each test gets the balances page, taps a card's button, types a sum key by key and
 * confirms the dialog, then checks the screen shown and the balances the server now holds, which
 * start from the seeded values each test resets to.
 */
package cards.baranka.presentation.screens

import android.content.DialogInterface
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import backend.StandInServer

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.tickets.ClientTicketsActivity

import com.google.android.material.navigation.NavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoneyTest {
    /**
     * Shared with RequisitesTest, which imports step, until, main and drawer from here.
     */
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()

        /**
         * 20 ms of the main looper's time. Task by task, as a phone's clock moves on while an animation
         * (the pull-to-refresh header) posts itself again and again.
         */
        fun step() {
            // Only tasks whose time has come by the advanced clock are run; a task posted for
            // later stays queued for a later step.
            val looper = shadowOf(Looper.getMainLooper())
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            var tasks = 0
            // The 500-task cap ends the step even when a task keeps posting itself for the present
            // time, which would otherwise keep this loop from ever ending.
            while (tasks++ < 500 && !looper.isIdle && looper.nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis()) looper.runOneTask()
        }

        fun until(what: String, done: () -> Boolean) {
            // The deadline is wall-clock time, not the looper's clock, because replies come from
            // the server on other threads; 5000 ms allow at most about 250 rounds of a step plus a
            // 20 ms sleep.
            val end = System.currentTimeMillis() + 5000
            while (true) {
                step()
                // The condition is checked after the step, so work that step ran counts at once;
                // on timeout an AssertionError names what was awaited.
                if (done()) return
                if (System.currentTimeMillis() > end) throw AssertionError("never: $what")
                // The real sleep gives the network threads time to deliver before the next step
                // moves the fake clock another 20 ms.
                Thread.sleep(20)
            }
        }

        /** The signed-in driver's MainActivity, once the dashboard shows the cards. */
        fun main(): MainActivity {
            // Signs in before the activity is built, so MainActivity starts as a signed-in driver.
            TestHost.signIn()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Ready means the StartScreen, found by its class's simple name as tag, holds three
            // card views, one per card of the seeded driver.
            until("the dashboard") { (main.supportFragmentManager.findFragmentByTag(StartScreen::class.java.simpleName) as? StartScreen)?.cardViews?.size == 3 }
            return main
        }

        /** Picks the page's item in the drawer; the screen changes when the drawer has closed. */
        fun drawer(main: MainActivity, page: AppPage) {
            val nav = main.findViewById<NavigationView>(R.id.nav_view)
            // The entry is matched by the page's title from UserInfo.appPages; first throws
            // NoSuchElementException if no page of that type or no menu item with that title
            // exists.
            val title = UserInfo.appPages!!.pages!!.first { it.type == page.type }.title
            val menu = nav.menu
            val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
            // Both drawer callbacks are called directly, select first and close second, since the
            // screen switch waits for the close; the step then runs what the close posted.
            main.onNavigationItemSelected(item)
            main.onDrawerClosed(nav)
            step()
        }
    }

    /**
     * Runs before each test so the balances asserted below always start from the same seeded
     * values.
     */
    @Before fun reset() = TestHost.reset()

    private fun <T> shown(main: MainActivity, type: Class<T>): T {
        // Matches the exact class of the last resumed fragment, so a subclass would not count; the
        // lookup below repeats it and returns that fragment cast.
        until(type.simpleName) { main.supportFragmentManager.fragments.lastOrNull { it.isResumed }?.javaClass == type }
        return type.cast(main.supportFragmentManager.fragments.last { it.isResumed })
    }

    private fun balances(): MainActivity {
        val main = main()
        drawer(main, AppPage.BALANCES)
        // After the drawer switch the page is reached through getMainScreen, and all three cards
        // must be in.
        until("balances") { (main.getMainScreen()?.cardViews?.size ?: 0) == 3 }
        // More than one row in the transactions table means the history reply is in too, so later
        // steps do not race it.
        until("transactions") { main.getMainScreen()!!.requireView().findViewById<TableLayout>(R.id.list_balance_entries).childCount > 1 }
        return main
    }

    /** Key by key at the cursor, as the keyboard types. */
    private fun type(edit: EditText, digits: String) {
        // Focus first, as a keyboard only types into the focused field.
        edit.requestFocus()
        // Each character is inserted on its own at the current selection, so the field's text
        // watchers run once per key and can reformat between keys, as "1500" becomes "1500 ₽".
        for (d in digits) edit.text.insert(edit.selectionStart, d.toString())
        // The step runs whatever the watchers posted, such as turning the send button on.
        step()
    }

    /** Presses a button of the confirmation dialog (appcompat's, which Robolectric's own alert shadow does not track). */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // The step lets the work the click posted run before the test looks for the next screen.
        step()
    }

    /**
     * The i-th card view of the balances page, counted from zero in layoutCards.
     */
    private fun card(main: MainActivity, i: Int) = main.getMainScreen()!!.layoutCards.getChildAt(i)

    @Test
    fun topUpOneCardFromAnotherAndSeeBothBalancesChange() {
        val main = balances()
        // button_card_2 on the first card opens the top-up screen that moves money into that card
        // from another.
        card(main, 0).findViewById<Button>(R.id.button_card_2).performClick()
        val get = shown(main, MoneyGetScreen::class.java)
        val view = get.requireView()
        // The source card's name comes from the server, so the test waits for it before typing.
        until("source card") { view.findViewById<TextView>(R.id.source_name).text == "Город Такси" }
        val send = view.findViewById<Button>(R.id.button_send_money_get)
        // Send stays off while no sum is entered.
        assertFalse(send.isEnabled)
        type(view.findViewById(R.id.money_get_sum_edit), "1500")
        assertEquals("1500 ₽", view.findViewById<EditText>(R.id.money_get_sum_edit).text.toString())
        assertTrue(send.isEnabled)
        send.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        val result = shown(main, MoneyResultScreen::class.java)
        assertEquals("Готово!", result.requireView().findViewById<TextView>(R.id.money_result_title).text)
        // The server moved 1500 from c2 to c1: 12500.00 + 1500 = 14000.00 and 3400.50 − 1500 =
        // 1900.50.
        assertEquals("14000.00", StandInServer.balance("c1"))
        assertEquals("1900.50", StandInServer.balance("c2"))
        result.requireView().findViewById<View>(R.id.money_result_button_close).performClick()
        // Closing the result returns to the balances page, which must be resumed with its three
        // cards again.
        until("balances again") { main.getMainScreen()?.isResumed == true && main.getMainScreen()?.cardViews?.size == 3 }
        // Balances show a space between thousands and drop zero kopecks: 14000.00 becomes "14 000
        // ₽".
        until("refreshed") { card(main, 0).findViewById<TextView>(R.id.card_balance).text.toString().trim() == "14 000 ₽" }
        // The second card shows its balance less the 150 frozen on it, with a comma before the
        // kopecks: 1900.50 − 150 = 1750.50.
        assertEquals("1 750,50 ₽", card(main, 1).findViewById<TextView>(R.id.card_balance).text.toString().trim())
    }

    @Test
    fun aRefusedTopUpShowsTheServersWordsAndMovesNothing() {
        val main = balances()
        card(main, 0).findViewById<Button>(R.id.button_card_2).performClick()
        val get = shown(main, MoneyGetScreen::class.java)
        val view = get.requireView()
        until("source card") { view.findViewById<TextView>(R.id.source_name).text == "Город Такси" }
        // 5000 is more than the source card's 3400.50, so the server refuses the top-up.
        type(view.findViewById(R.id.money_get_sum_edit), "5000")
        view.findViewById<Button>(R.id.button_send_money_get).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        val error = shown(main, MoneyErrorScreen::class.java)
        // The error screen shows the server's refusal text as it stands.
        assertEquals("Сумма больше баланса карты «Город Такси»", error.requireView().findViewById<TextView>(R.id.money_error_text).text)
        // Both balances are unchanged: nothing moved.
        assertEquals("12500.00", StandInServer.balance("c1"))
        assertEquals("3400.50", StandInServer.balance("c2"))
        error.requireView().findViewById<View>(R.id.money_error_button_close).performClick()
        // Closing the error returns to the top-up screen with the sum reset to "0 ₽".
        assertEquals("0 ₽", shown(main, MoneyGetScreen::class.java).requireView().findViewById<EditText>(R.id.money_get_sum_edit).text.toString())

        // Refused again: Back closes the error, and Back again leaves
        type(view.findViewById(R.id.money_get_sum_edit), "5000")
        view.findViewById<Button>(R.id.button_send_money_get).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        shown(main, MoneyErrorScreen::class.java)
        // While the error is shown backPressed returns false: Back only closes the error, and
        // shown then finds the top-up screen again.
        assertFalse(get.backPressed())
        shown(main, MoneyGetScreen::class.java)
        // On the top-up screen itself backPressed returns true and leaves.
        assertTrue(get.backPressed())
    }

    @Test
    fun backLeavesTheTopUpScreenBeforeAnyStep() {
        val main = balances()
        card(main, 0).findViewById<Button>(R.id.button_card_2).performClick()
        val get = shown(main, MoneyGetScreen::class.java)
        // With nothing entered the first Back leaves at once; the screen's root view is then
        // hidden, while requireView still finds it.
        assertTrue(get.backPressed())
        assertEquals(View.GONE, get.requireView().findViewById<View>(R.id.screen_money_get).visibility)
    }

    @Test
    fun aCommentIsWrittenOnItsOwnScreenAndBackThenLeaves() {
        val main = balances()
        card(main, 0).findViewById<Button>(R.id.button_card_2).performClick()
        val get = shown(main, MoneyGetScreen::class.java)
        // Tapping the comment row opens CommentaryScreen on top of the top-up screen.
        get.requireView().findViewById<View>(R.id.money_get_commentary_layout).performClick()
        val commentary = shown(main, CommentaryScreen::class.java).requireView()
        commentary.findViewById<EditText>(R.id.text_commentary_edit).setText("За смену 12 мая")
        // Its back button hands the typed text back to the top-up screen, and a single Back then
        // leaves that screen.
        commentary.findViewById<View>(R.id.button_commentary_back).performClick()
        assertEquals("За смену 12 мая", shown(main, MoneyGetScreen::class.java).requireView().findViewById<TextView>(R.id.money_get_commentary_text).text.toString())
        assertTrue(get.backPressed())
    }

    @Test
    fun aTopUpAnsweredAfterTheUserLeftIsNoCrash() {
        val main = balances()
        card(main, 0).findViewById<Button>(R.id.button_card_2).performClick()
        val view = shown(main, MoneyGetScreen::class.java).requireView()
        until("source card") { view.findViewById<TextView>(R.id.source_name).text == "Город Такси" }
        // fillInBCard is the top-up's request path; c1 at 14000.00 shows the server has taken the
        // request.
        sendAndLeave(main, view, R.id.money_get_sum_edit, R.id.button_send_money_get, "1500", "fillInBCard") { StandInServer.balance("c1") == "14000.00" }
    }

    /** Sends [sum] and goes back to the balances before the server's answer to [path] comes; it comes once [done]. */
    private fun sendAndLeave(main: MainActivity, view: View, sumEdit: Int, send: Int, sum: String, path: String, done: () -> Boolean) {
        type(view.findViewById(sumEdit), sum)
        // The reply to path is held back 300 ms, long enough to leave the money screen before it
        // arrives.
        StandInServer.delay(path, 300)
        view.findViewById<Button>(send).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // The drawer switch leaves the money screen while its request is still open.
        drawer(main, AppPage.BALANCES)
        // done shows the server has taken the request while its reply is still held.
        until("the request") { done() }
        // 25 rounds of a 20 ms sleep and a 20 ms step cover 500 ms on both clocks, past the 300 ms
        // delay.
        repeat(25) { Thread.sleep(20); step() } // its answer comes in
        // The test passes if the balances page is still resumed after the late reply has been
        // handled.
        until("balances") { main.getMainScreen()?.isResumed == true }
    }

    /** The first card's withdrawal screen, once its description is in. */
    private fun withdrawal(main: MainActivity): View {
        // button_card, unlike button_card_2, opens the withdrawal screen.
        card(main, 0).findViewById<Button>(R.id.button_card).performClick()
        val view = shown(main, MoneyTakeScreen::class.java).requireView()
        // The description comes from the server; waiting for it means the screen's data is in
        // before a sum is typed.
        until("description") { view.findViewById<TextView>(R.id.transaction_info_text).text.startsWith("Заявка исполняется") }
        return view
    }

    @Test
    fun withdrawAndFindTheRequestInTheList() {
        val main = balances()
        val view = withdrawal(main)
        type(view.findViewById(R.id.money_take_sum_edit), "700")
        view.findViewById<Button>(R.id.button_send_money_take).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        val result = shown(main, MoneyResultScreen::class.java)
        // The 700 leaves the first card at once: 12500.00 − 700 = 11800.00.
        assertEquals("11800.00", StandInServer.balance("c1"))
        result.requireView().findViewById<View>(R.id.money_result_button_close).performClick()
        // The step runs the start of ClientTicketsActivity that closing the result asks for.
        step()
        // nextStartedActivity takes the intent off Robolectric's queue of started activities; the
        // activity itself is built from it below.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ClientTicketsActivity::class.java.name, started.component!!.className)
        val tickets = Robolectric.buildActivity(ClientTicketsActivity::class.java, started).setup().get()
        val list = tickets.findViewById<RecyclerView>(R.id.recyclerView)
        // Two tickets: the one the driver already had and the new request.
        until("the list") { (list.adapter?.itemCount ?: 0) == 2 }
        // The RecyclerView makes no row views until it is measured and laid out, which is done by
        // hand here.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.getChildAt(0)
        // The new request comes first, and its sum has its own format, "700.0 ₽", unlike the
        // cards' balances.
        assertEquals("700.0 ₽", row.findViewById<TextView>(R.id.sumTv).text.toString().trim())
        assertEquals("Яндекс Такси", row.findViewById<TextView>(R.id.taxiNameTv).text)
        assertEquals("Ожидает выплаты", row.findViewById<TextView>(R.id.ticketStatusTv).text)
    }

    @Test
    fun aWithdrawalAnsweredAfterTheUserLeftIsNoCrash() {
        val main = balances()
        val view = withdrawal(main)
        // CreateBTicket is the withdrawal's request path; c1 at 11800.00 shows the server has
        // taken it.
        sendAndLeave(main, view, R.id.money_take_sum_edit, R.id.button_send_money_take, "700", "CreateBTicket") { StandInServer.balance("c1") == "11800.00" }
    }

    @Test
    fun theSumStaysWithinZeroAndTheMaximum() {
        val main = balances()
        // The second card's withdrawal screen, used here without waiting for its description.
        card(main, 1).findViewById<Button>(R.id.button_card).performClick()
        val view = shown(main, MoneyTakeScreen::class.java).requireView()
        val sum = view.findViewById<EditText>(R.id.money_take_sum_edit)
        val send = view.findViewById<Button>(R.id.button_send_money_take)
        assertFalse(send.isEnabled)
        type(sum, "0")
        // A zero sum is shown as "0 ₽" and keeps send off.
        assertEquals("0 ₽", sum.text.toString())
        assertFalse(send.isEnabled)
        type(sum, "100000000")
        // Of the nine digits typed the last zero does not take, so the field stops at 10000000.
        assertEquals("10000000 ₽", sum.text.toString())
        assertTrue(send.isEnabled)
        // Backspace after the leading 1 leaves only zeros, which fold to "0 ₽"
        sum.setSelection(1)
        sum.text.delete(0, 1)
        step()
        assertEquals("0 ₽", sum.text.toString())
        // Zero turns send off again.
        assertFalse(send.isEnabled)
    }

    @Test
    fun theRequestsPageShowsPretextAndColouredStatesOrTheEmptyText() {
        // Only main is needed, not balances: the requests page is opened from the drawer straight
        // off the dashboard.
        val main = main()
        // The WITHDRAWALS entry starts ClientTicketsActivity rather than switching a fragment
        // inside MainActivity.
        drawer(main, AppPage.WITHDRAWALS)
        var tickets = Robolectric.buildActivity(ClientTicketsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        var list = tickets.findViewById<RecyclerView>(R.id.recyclerView)
        // The seeded driver has a single ticket.
        until("the list") { (list.adapter?.itemCount ?: 0) == 1 }
        assertTrue(tickets.findViewById<TextView>(R.id.textCaption).text.startsWith("Не получили платёж?"))
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.getChildAt(0)
        assertEquals("# 900", row.findViewById<TextView>(R.id.clientTicketIdTv).text)
        // The status colour is compared as the int Color.parseColor gives for that hex string.
        assertEquals(Color.parseColor("#32CD32"), row.findViewById<TextView>(R.id.ticketStatusTv).currentTextColor)
        // With a ticket present, the empty text stays hidden.
        assertEquals(View.GONE, tickets.findViewById<View>(R.id.emptyTv).visibility)

        // Removing the ticket on the server empties the list that the next ClientTicketsActivity
        // fetches.
        StandInServer.client(TestHost.PHONE).getAsJsonArray("tickets").remove(0)
        tickets = Robolectric.buildActivity(ClientTicketsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        until("the empty text") { tickets.findViewById<View>(R.id.emptyTv).visibility == View.VISIBLE }
        // With no tickets the list itself is hidden and only the empty text shows.
        assertEquals(View.GONE, tickets.findViewById<View>(R.id.recyclerView).visibility)
    }
}
