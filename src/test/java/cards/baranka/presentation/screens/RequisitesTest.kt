/*
 * Tests the driver's payment requisites page in MainActivity: adding, editing and deleting
 * entries, and when the save and edit buttons turn on. It borrows main, drawer, step and until
 * from MoneyTest's companion and keeps the activity in main, set by open. top finds screens
 * because the create and edit forms stay resumed after hiding. Each change is followed by saved,
 * which waits for the rebuilt list, then assertListShowsServer compares the rows shown with the
 * requisites the server holds for the driver, in the same order.
 */
package cards.baranka.presentation.screens

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TextView

import backend.StandInServer

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.AppPage
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.MoneyTest.Companion.drawer
import cards.baranka.presentation.screens.MoneyTest.Companion.main
import cards.baranka.presentation.screens.MoneyTest.Companion.step
import cards.baranka.presentation.screens.MoneyTest.Companion.until

import com.google.gson.JsonParser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RequisitesTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()
    }

    @Before fun reset() = TestHost.reset()

    /**
     * Set by open; every helper below reads it, so open must run first in each test.
     */
    private lateinit var main: MainActivity

    /** The screen on top; the edit form hides itself without leaving. */
    private fun top() = main.supportFragmentManager.fragments.last { it.isResumed && it.view?.findViewById<View>(R.id.requisite_create_screen)?.visibility != View.GONE }

    /**
     * Found by the list screen's class's simple name as tag; the !! throws if the page was never
     * opened.
     */
    private fun list(): TableLayout = main.supportFragmentManager.findFragmentByTag(RequisitesScreenNew::class.java.simpleName)!!
        .requireView().findViewById(R.id.list_requisites_entries)

    /**
     * list() is looked up again for each row, so the rows come from the table as it is at that
     * moment.
     */
    private fun rows() = (0 until list().childCount).map { list().getChildAt(it) }

    /** The requisites page from the drawer, once its list and the payment types (asked for at the same time) are in: the seeded card can be edited. */
    private fun open(count: Int) {
        // Builds a fresh MainActivity and records it in main for the other helpers.
        main = main()
        drawer(main, AppPage.REQUISITES)
        // The first row's edit button turns on only once the payment types are in, so waiting for
        // it covers both requests.
        until("the list") { main.supportFragmentManager.findFragmentByTag(RequisitesScreenNew::class.java.simpleName)?.isResumed == true && list().childCount == count &&
            list().getChildAt(0).findViewById<View>(R.id.requisite_edit_button).isEnabled }
    }

    /** The rows as shown (type: account, default mark) and as the server holds them. */
    private fun assertListShowsServer() {
        // Each row becomes "type: account", with " *" added when its default mark is visible.
        val shown = rows().map {
            it.findViewById<TextView>(R.id.requisite_name).text.toString() + ": " + it.findViewById<TextView>(R.id.requisite_account_number_value).text +
                (if (it.findViewById<View>(R.id.requisite_default).visibility == View.VISIBLE) " *" else "")
        }
        // Type ids 1 and 2 map to the names the screen shows for them; where this is called, the
        // driver holds only those two types.
        val names = mapOf(1 to "Банковская карта", 2 to "Счёт в банке")
        val held = StandInServer.client(TestHost.PHONE).getAsJsonArray("requisites").map { it.asJsonObject }.map {
            // isDefault is an int on the server, 1 meaning default; the two lists must match in
            // order, so a row added at the end on one side must be last on the other.
            names[it.get("bPaymentTypeId").asInt] + ": " + it.get("accountNumber").asString + (if (it.get("isDefault").asInt == 1) " *" else "")
        }
        assertEquals(held, shown)
    }

    /**
     * The EditText of the i-th field row, counted from zero, in the given form.
     */
    private fun field(form: View, i: Int) = form.findViewById<TableLayout>(R.id.list_requisite_fields).getChildAt(i).findViewById<EditText>(R.id.requisite_item_edit_value)

    private fun addForm(): View {
        // The add button is on the list screen, found by tag, not on top().
        main.supportFragmentManager.findFragmentByTag(RequisitesScreenNew::class.java.simpleName)!!.requireView().findViewById<View>(R.id.button_add_requisite).performClick()
        // The form is ready once it is on top and has built both its field rows.
        until("the form") { top() is CreateRequisiteScreenNew && top().requireView().findViewById<TableLayout>(R.id.list_requisite_fields).childCount == 2 }
        return top().requireView()
    }

    private fun saved(rowsAfter: Int) {
        // The old first row is kept so the wait can tell the rebuilt list by identity, even when
        // the row count stays the same, as after an edit.
        val before = list().getChildAt(0)
        // Once the list is back, 60 steps of 20 ms move the clock 1200 ms, past the 500 ms loading
        // and 500 ms closing of the header.
        until("the list again") { list().childCount == rowsAfter && list().getChildAt(0) !== before && top() is RequisitesScreenNew }
        // The user reads the list while the refresh header closes (at least 500 ms loading, 500 ms closing)
        repeat(60) { step() }
    }

    @Test
    fun addTwoOfDifferentTypesEditOneDeleteTheOther() {
        // The seeded driver has one requisite.
        open(1)
        assertListShowsServer()

        var form = addForm()
        // A new form starts on the bank card type.
        assertEquals("Банковская карта", form.findViewById<TextView>(R.id.requisite_create_payment_name).text)
        field(form, 0).setText("5555000011112222")
        field(form, 1).setText("PETR SIDOROV")
        form.findViewById<Button>(R.id.button_requisite_create).performClick()
        saved(2)
        assertListShowsServer()
        val card = StandInServer.client(TestHost.PHONE).getAsJsonArray("requisites")[1].asJsonObject
        // The card's second field is stored on the server inside additional as holder.
        assertEquals(JsonParser.parseString("""{"holder":"PETR SIDOROV"}"""), card.get("additional"))

        form = addForm()
        // Tapping the type row opens the list of payment types; position 1 is the bank account
        // type.
        form.findViewById<View>(R.id.requisite_create_payment_layout).performClick()
        val types = form.findViewById<ListView>(R.id.payment_system_list)
        types.performItemClick(null, 1, 1)
        assertEquals("Счёт в банке", form.findViewById<TextView>(R.id.requisite_create_payment_name).text)
        field(form, 0).setText("40817810000000000001")
        field(form, 1).setText("044525225")
        // With the default switch off the new row must show no default mark, which
        // assertListShowsServer checks.
        form.findViewById<Switch>(R.id.is_default_switch).isChecked = false
        form.findViewById<Button>(R.id.button_requisite_create).performClick()
        saved(3)
        assertListShowsServer()

        // rows()[2] is the account just added, after the seeded card and the new card.
        rows()[2].findViewById<View>(R.id.requisite_edit_button).performClick()
        // The edit form must be shown, not only resumed, and hold both fields before its values
        // are read.
        until("the edit form") { top() is EditRequisiteScreenNew && (top() as EditRequisiteScreenNew).isShown && top().requireView().findViewById<TableLayout>(R.id.list_requisite_fields).childCount == 2 }
        form = top().requireView()
        assertEquals("40817810000000000001", field(form, 0).text.toString())
        assertEquals("044525225", field(form, 1).text.toString())
        val save = form.findViewById<Button>(R.id.button_requisite_create)
        field(form, 0).setText("")
        // Save follows the fields as they change: off while one is empty, on again once it is
        // filled.
        assertFalse(save.isEnabled)
        field(form, 0).setText("40817810000000000002")
        assertTrue(save.isEnabled)
        save.performClick()
        saved(3)
        assertListShowsServer()
        // The edited account stays the third row.
        assertEquals("40817810000000000002", rows()[2].findViewById<TextView>(R.id.requisite_account_number_value).text)

        // Deleting the second row, the card added first, leaves the seeded card and the account.
        rows()[1].findViewById<View>(R.id.requisite_delete_button).performClick()
        saved(2)
        assertListShowsServer()
    }

    @Test
    fun saveStaysDisabledWhileAFieldIsEmpty() {
        open(1)
        val form = addForm()
        val save = form.findViewById<Button>(R.id.button_requisite_create)
        assertFalse(save.isEnabled)
        field(form, 0).setText("5555000011112222")
        // One filled field is not enough; save needs both non-empty, and clearing one turns it off
        // again.
        assertFalse(save.isEnabled)
        field(form, 1).setText("PETR SIDOROV")
        assertTrue(save.isEnabled)
        field(form, 0).setText("")
        assertFalse(save.isEnabled)
    }

    @Test
    fun editIsDisabledForATypeNoLongerOffered() {
        // A requisite of payment type 3 is added to the server's list before the page opens.
        StandInServer.client(TestHost.PHONE).getAsJsonArray("requisites").add(JsonParser.parseString(
            """{"id": "r9", "bPaymentTypeId": 3, "accountNumber": "WALLET-1", "additional": {}, "isDefault": 0, "removed": 0}"""))
        // The list comes before the payment types; the rows are built again once the types are in
        StandInServer.delay("getBDriverPaymentTypes", 300)
        // The types come 300 ms after the list, yet open still waits until the first row's edit
        // button turns on, which needs them.
        open(2)
        assertTrue(rows()[0].findViewById<View>(R.id.requisite_edit_button).isEnabled)
        assertEquals("WALLET-1", rows()[1].findViewById<TextView>(R.id.requisite_account_number_value).text)
        // The row of type 3 shows its account but cannot be edited, while the card row above can.
        assertFalse(rows()[1].findViewById<View>(R.id.requisite_edit_button).isEnabled)
    }

    @Test
    fun aTypeWithoutAnAccountNumberTakesNoStaleOne() {
        open(1)
        var form = addForm()
        // A card number is typed before the type is changed.
        field(form, 0).setText("5555000011112222")
        form.findViewById<View>(R.id.requisite_create_payment_layout).performClick()
        // Position 2 of the type list is the cash type named below.
        form.findViewById<ListView>(R.id.payment_system_list).performItemClick(null, 2, 2)
        assertEquals("Наличные в кассе парка", form.findViewById<TextView>(R.id.requisite_create_payment_name).text)
        field(form, 0).setText("Ленина, 1")
        form.findViewById<Button>(R.id.button_requisite_create).performClick()
        // Saving this form creates nothing; a toast with this text is shown instead.
        assertEquals("Нет доступных платёжных систем", ShadowToast.getTextOfLatestToast())

        // The form's own back button returns to the list.
        form.findViewById<View>(R.id.button_back_requisite_create).performClick()
        until("the list") { top() is RequisitesScreenNew }
        rows()[0].findViewById<View>(R.id.requisite_edit_button).performClick()
        until("the edit form") { top() is EditRequisiteScreenNew && (top() as EditRequisiteScreenNew).isShown && top().requireView().findViewById<TableLayout>(R.id.list_requisite_fields).childCount == 2 }
        form = top().requireView()
        form.findViewById<View>(R.id.requisite_create_payment_layout).performClick()
        // The same switch to the cash type, now on the seeded card's edit form.
        form.findViewById<ListView>(R.id.payment_system_list).performItemClick(null, 2, 2)
        field(form, 0).setText("Ленина, 1")
        // With only the first field filled, save stays off for this type on the edit form.
        assertFalse(form.findViewById<Button>(R.id.button_requisite_create).isEnabled)
    }
}
