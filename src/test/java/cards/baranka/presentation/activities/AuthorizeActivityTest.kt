/*
 * Robolectric journeys through login and contract signing against StandInServer. enter() taps
 * Welcome's Enter button and builds AuthorizeActivity from the started intent. phone, phoneAndCode
 * and park then step through the phone, the server's SMS code, PIN creation and park choice.
 * toContract continues to park 102, whose form fields inForm finds row by row. Every step waits
 * with until, so server replies are handled on the main looper before the next action. Results are
 * checked on screen, in UserInfo and in the server's stored client record.
 */
package cards.baranka.presentation.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry

import backend.StandInServer

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.TestHost.idle
import cards.baranka.TestHost.until
import cards.baranka.data.dataModels.ApiResponseContractData
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ClientPark
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.screens.ContractScreenNew

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.JsonArray

import java.io.File

import org.greenrobot.eventbus.EventBus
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** J2: log in with phone, SMS code and PIN, choose the park; J3: sign the park's contract. */
@RunWith(RobolectricTestRunner::class)
class AuthorizeActivityTest {

    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestHost.startServer()
    }

    @Before
    fun reset() {
        TestHost.reset()
    }

    /** Welcome's Enter button, as the user comes in; returns AuthorizeActivity once its countries are in. */
    private fun enter(): AuthorizeActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.button_enter).performClick()
        idle()
        // The first queued intent is the one the Enter tap started.
        val intent = shadowOf(welcome).nextStartedActivity
        while (shadowOf(welcome).nextStartedActivity != null) Unit // a saved login also opens it on its own
        val activity = Robolectric.buildActivity(AuthorizeActivity::class.java, intent).setup().get()
        until("the countries") { activity.findViewById<View>(R.id.splash_image)?.visibility == View.GONE }
        idle(300)
        return activity
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both read as hidden, and the parents' visibility is
     * not checked.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Field i gets character i of the text. For example, "4321" puts 4 in the first slot and 1 in
     * the last; a text shorter than the id list makes substring throw.
     */
    private fun type(a: Activity, vararg ids: Int, text: String) =
        ids.forEachIndexed { i, id -> a.findViewById<EditText>(id).setText(text.substring(i, i + 1)) }

    /**
     * Four one-digit fields each: the SMS code, the new PIN, and the PIN a returning driver
     * enters.
     */
    private val codeSlots = intArrayOf(R.id.code_num_1, R.id.code_num_2, R.id.code_num_3, R.id.code_num_4)
    private val createSlots = intArrayOf(R.id.pin_code_create_num_1, R.id.pin_code_create_num_2, R.id.pin_code_create_num_3, R.id.pin_code_create_num_4)
    private val enterSlots = intArrayOf(R.id.pin_code_enter_num_1, R.id.pin_code_enter_num_2, R.id.pin_code_enter_num_3, R.id.pin_code_enter_num_4)

    /** The seeded phone, sent: the server's SMS code is out and the code screen waits for it. */
    private fun phone(a: AuthorizeActivity) {
        // substring(1) types PHONE without its first character, ten digits, while the server's
        // records stay keyed by the full PHONE.
        a.findViewById<EditText>(R.id.phone_number).setText(TestHost.PHONE.substring(1))
        // Send is enabled only for a complete number; the first test shows nine digits leave it
        // disabled.
        assertTrue(a.findViewById<View>(R.id.button_send).isEnabled)
        a.findViewById<View>(R.id.button_send).performClick()
        // Both conditions: the screen is up, and the server has issued a code to read.
        until("the code screen") { visible(a, R.id.code_input_screen) && StandInServer.smsCode(TestHost.PHONE) != null }
    }

    /** Phone → SMS code (the one the server sent) → the PIN screen. */
    private fun phoneAndCode(a: AuthorizeActivity) {
        phone(a)
        // The !! holds because phone() waited for the code to exist.
        type(a, *codeSlots, text = StandInServer.smsCode(TestHost.PHONE)!!)
        until("the PIN screen") { visible(a, R.id.pin_code_create_screen) }
        // Save acts on the parks only once they are in (the PIN screen asks for them as it opens)
        until("the parks") { a.findViewById<ListView>(R.id.park_list).adapter != null }
    }

    private fun park(a: Activity, customerId: String) {
        val list = a.findViewById<ListView>(R.id.park_list)
        until("the park list") { visible(a, R.id.expandable_layout_choose_park) }
        // first throws NoSuchElementException when the server sent no park with this id.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ClientPark).customerId == customerId }
        // A freshly built row view is passed so the list's item-click listener runs as it does for
        // a tap.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    private fun started(a: Activity): Class<*>? {
        var next: Class<*>? = null
        // The intent's class name is loaded as a Class to compare with ::class.java. An intent
        // with no component yields null, so the wait goes on past it.
        until("the next activity") { shadowOf(a).nextStartedActivity?.component?.let { next = Class.forName(it.className) } != null }
        return next
    }

    @Test
    fun knownPhoneLogsInCreatesPinPicksParkAndReachesMainThenThePinAloneLetsItIn() {
        val a = enter()
        // Login asks the server to check the driver: a phone it does not know gets no code
        a.findViewById<EditText>(R.id.phone_number).setText("9990000000")
        a.findViewById<View>(R.id.button_send).performClick()
        val hint = a.findViewById<TextView>(R.id.input_phone_hint_help)
        // The test waits on the hint's colour, which turns red on the refusal.
        until("the refusal") { hint.currentTextColor == a.getColor(R.color.colorErrorTextRed) }
        assertTrue(hint.text.contains("не найден"))
        // The refused number got no SMS code.
        assertEquals(null, StandInServer.smsCode("79990000000"))
        // Nine digits, substring(1, 10), are one short.
        a.findViewById<EditText>(R.id.phone_number).setText(TestHost.PHONE.substring(1, 10))
        assertFalse(a.findViewById<View>(R.id.button_send).isEnabled)
        phoneAndCode(a)
        // One digit is no PIN yet: Save waits for all four
        a.findViewById<EditText>(R.id.pin_code_create_num_1).setText("4")
        assertFalse(a.findViewById<View>(R.id.button_create_pin_code).isEnabled)
        // With all four digits filled, Save is enabled.
        type(a, *createSlots, text = "4321")
        assertTrue(a.findViewById<View>(R.id.button_create_pin_code).isEnabled)
        a.findViewById<View>(R.id.button_create_pin_code).performClick()
        // Park 101 needs no contract, so choosing it finishes login with MainActivity.
        park(a, "101")
        assertEquals(MainActivity::class.java, started(a))
        assertEquals("4321", UserInfo.pin)
        assertEquals("101", UserInfo.customerId)
        assertEquals(TestHost.PHONE, UserInfo.phone)
        // The token is sent in the background, so the server record is polled with until.
        val token = FirebaseInstanceId.getInstance().token
        until("the push token") { StandInServer.client(TestHost.PHONE)!!.get("pushToken")?.asString == token }

        // A second entry finds the stored PIN and goes straight to PIN entry.
        val again = enter()
        until("the PIN entry") { visible(again, R.id.pin_code_enter_screen) }
        type(again, *enterSlots, text = "4321")
        assertEquals(MainActivity::class.java, started(again))
        // A release build writes no request or reply, with their phones and codes, to the device log
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("OkHttp"))
    }

    @Test
    fun aWrongCodeShowsTheRedHintAndTheServersCodeStillGoesThrough() {
        val a = enter()
        phone(a)
        val code = StandInServer.smsCode(TestHost.PHONE)!!
        val hint = a.findViewById<TextView>(R.id.code_hint)
        // Any code but the server's: 0000, or 1111 when the server's code happens to be 0000.
        type(a, *codeSlots, text = if (code == "0000") "1111" else "0000")
        until("the refusal") { hint.currentTextColor == a.getColor(R.color.colorErrorTextRed) }
        // A refused code clears the slots, so the right code can be typed from the first slot
        // again.
        assertEquals("", a.findViewById<EditText>(R.id.code_num_1).text.toString())
        type(a, *codeSlots, text = code)
        until("the PIN screen") { visible(a, R.id.pin_code_create_screen) }
    }

    @Test
    fun resendOpensAfterSixtySecondsOrThreeWrongCodes() {
        val a = enter()
        phone(a)
        val resend = a.findViewById<View>(R.id.button_send_code)
        assertFalse(resend.isEnabled)
        // After 55 s of looper clock resend is still locked.
        idle(55_000)
        assertFalse(resend.isEnabled)
        // Five more seconds, 60 s in all, unlock it.
        idle(5_000)
        assertTrue(resend.isEnabled)

        val hint = a.findViewById<TextView>(R.id.code_hint)
        // Resend locks the button again, and the hint returns to its prompt once the new code is
        // sent.
        resend.performClick()
        assertFalse(resend.isEnabled)
        until("the new code") { hint.text.toString() == "Введите код из смс" }
        // Chosen after the resend, since the server's code may have changed.
        val wrong = if (StandInServer.smsCode(TestHost.PHONE) == "0000") "1111" else "0000"
        for (attempt in 1..3) {
            assertFalse(resend.isEnabled)
            // Clearing the hint each round makes until wait for this attempt's refusal, not the
            // previous one's text.
            hint.text = ""
            type(a, *codeSlots, text = wrong)
            until("refusal $attempt") { hint.text.toString() == "Неверный код. Попробуйте еще раз" }
        }
        // Three wrong codes unlock resend without the 60 s wait.
        assertTrue(resend.isEnabled)
    }

    @Test
    fun aReturningDriverIsHeldByAWrongPinAndForgotPinAsksForThePhoneAgain() {
        // signIn makes the driver a returning one, so enter() leads to PIN entry.
        TestHost.signIn()
        val a = enter()
        until("the PIN entry") { visible(a, R.id.pin_code_enter_screen) }
        type(a, *enterSlots, text = "9999")
        val hint = a.findViewById<TextView>(R.id.pin_code_enter_hint)
        // Checked without an idle, so the refusal shows at once.
        assertEquals(a.getColor(R.color.colorErrorTextRed), hint.currentTextColor)
        idle(500)
        // Half a second later still nothing has been started.
        assertEquals(null, shadowOf(a).nextStartedActivity)

        // Forgot PIN clears the stored phone and brings back phone entry.
        a.findViewById<View>(R.id.button_forgot_pin_code).performClick()
        idle(500)
        assertEquals(null, UserInfo.phone)
        assertTrue(visible(a, R.id.input_phone))
        assertFalse(visible(a, R.id.pin_code_enter_screen))
    }

    // ---- J3: the contract of a park that has none yet

    private fun toContract(): AuthorizeActivity {
        // A full login with TestHost.PIN and park 102, whose contract is still to be signed.
        val a = enter()
        phoneAndCode(a)
        type(a, *createSlots, text = TestHost.PIN)
        a.findViewById<View>(R.id.button_create_pin_code).performClick()
        park(a, "102")
        // childCount > 1 waits until the field rows are in, not just the table's first child.
        until("the contract") { visible(a, R.id.contract_screen) && a.findViewById<ViewGroup>(R.id.list_contract_fields).childCount > 1 }
        return a
    }

    private fun <T : View> inForm(a: Activity, id: Int): List<T> {
        // Each row of the contract table is searched for a child with this id. Rows without one
        // are skipped, so index 0 is the first row that has it.
        val table = a.findViewById<ViewGroup>(R.id.list_contract_fields)
        return (0 until table.childCount).mapNotNull { table.getChildAt(it).findViewById<T>(id) }
    }

    @Test
    fun theContractIsAppliedOnlyWhenItsRequiredFieldsAreFilledAndThenLeadsToMain() {
        val a = toContract()
        val apply = a.findViewById<View>(R.id.button_contract_apply)
        // Apply stays disabled until both the text field and the required checkbox are filled.
        assertFalse(apply.isEnabled)
        inForm<EditText>(a, R.id.requisite_item_edit_value)[0].setText("4510 123456")
        assertFalse(apply.isEnabled)
        inForm<CheckBox>(a, R.id.registration_checkbox)[0].isChecked = true
        assertTrue(apply.isEnabled)
        // The optional passport scan, picked from the gallery
        val scan = File(a.cacheDir, "passport.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Opens the source chooser, whose item 0 starts the gallery pick for a result.
        inForm<View>(a, R.id.button_requisite_create)[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        val pick = shadowOf(a).nextStartedActivityForResult
        // The gallery answers with the file's uri, and the row then shows its name.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scan)))
        idle()
        assertEquals("passport.png", inForm<TextView>(a, R.id.requestFileName)[0].text.toString())
        apply.performClick()
        assertEquals(MainActivity::class.java, started(a))

        // The server stored the contract with park 102, the typed text under field id 41, and one
        // file.
        val contract = StandInServer.client(TestHost.PHONE)!!.getAsJsonArray("contracts")[0].asJsonObject
        assertEquals("102", contract.get("customerId").asString)
        assertEquals("4510 123456", contract.getAsJsonObject("fields").get("41").asString)
        assertEquals(1, contract.getAsJsonArray("files").size())
        assertTrue(UserInfo.agreementApplied)
        assertEquals(TestHost.PIN, UserInfo.pin)
    }

    @Test
    fun whenTheServerFailsTheContractTheErrorShowsAndApplyCanBeTriedAgain() {
        val a = toContract()
        inForm<EditText>(a, R.id.requisite_item_edit_value)[0].setText("4510 123456")
        inForm<CheckBox>(a, R.id.registration_checkbox)[0].isChecked = true
        // From here on the server answers processBContract with 500.
        StandInServer.trouble("processBContract", 500)
        val error = a.findViewById<View>(R.id.contract_error_text)
        val apply = a.findViewById<View>(R.id.button_contract_apply)
        apply.performClick()
        // The first failure, without a file.
        until("the error without a file") { error.visibility == View.VISIBLE }
        val scan = File(a.cacheDir, "passport.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        inForm<View>(a, R.id.button_requisite_create)[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scan)))
        idle()
        apply.performClick()
        // The error hides as soon as Apply is tapped again, before the reply arrives.
        assertEquals(View.GONE, error.visibility)
        until("the error with the file") { error.visibility == View.VISIBLE }
        // Neither attempt left a contract on the server.
        assertEquals(null, StandInServer.client(TestHost.PHONE)!!.get("contracts"))
    }

    /** The app reads replies with a plain Gson (GsonConverterFactory.create()); a reply may leave out the defaults. */
    @Test
    fun aContractReplyWithoutShowContractShowsTheAgreementAndAFieldWithoutVisibleIsShown() {
        // The JSON leaves out showContract, visible and placeholder, and the asserts check the
        // defaults the model has after a plain Gson parse.
        val reply = Gson().fromJson("{\"result\":true,\"response\":{\"fields\":[{\"id\":\"41\",\"type\":\"text\"}]}}", ApiResponseContractData::class.java)
        assertTrue(reply.response.showContract)
        assertTrue(reply.response.fields[0].visible)
        assertEquals("", reply.response.fields[0].placeholder)
    }

    @Test
    fun aDriverWithoutParksCreatesHisPinBeforeTheContract() {
        // JsonObject.add replaces the seeded parks with an empty array for this driver.
        StandInServer.client(TestHost.PHONE)!!.add("parks", JsonArray())
        val a = enter()
        phone(a)
        type(a, *codeSlots, text = StandInServer.smsCode(TestHost.PHONE)!!)
        until("the PIN screen") { visible(a, R.id.pin_code_create_screen) }
        repeat(20) { idle() } // the empty park list comes in
        // No contract before the PIN exists.
        assertFalse(visible(a, R.id.contract_screen))
        type(a, *createSlots, text = "4321")
        a.findViewById<View>(R.id.button_create_pin_code).performClick()
        // Saving the PIN with no parks leads on to the contract.
        until("the contract") { visible(a, R.id.contract_screen) }
        assertEquals("4321", UserInfo.pin)
    }

    @Test
    fun aCameraPhotoFillsItsFieldAFormShownAgainHoldsOnlyItsOwnFieldsAndTheScreenLeavesTheBusWithItsActivity() {
        val a = toContract()
        // The camera choice is tested with WRITE_EXTERNAL_STORAGE already granted.
        shadowOf(a.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        inForm<View>(a, R.id.button_requisite_create)[0].performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Item 1 of the chooser is the camera; waitFor allows for work done before it starts.
        val shot = TestHost.waitFor("the camera") { shadowOf(a).nextStartedActivityForResult }
        // The camera app answers with an intent of its own that carries no data.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        idle()
        // The photo's row shows a generated name starting with JPEG_.
        assertTrue(inForm<TextView>(a, R.id.requestFileName)[0].text.startsWith("JPEG_"))

        // The park's form once more, now only its required checkbox: Apply waits for that alone.
        val screen = ReflectionHelpers.getField<ContractScreenNew>(a, "screenContract")
        val agree = """{"id": "43", "title": "Согласен с условиями договора", "type": "checkbox", "required": true}"""
        // show with a new field list replaces the old form; only the checkbox row remains, so
        // index 0 is that row.
        screen.show("<p>Договор</p>", listOf(Gson().fromJson(agree, ApiResponseGetRegistrationFields.Field::class.java)))
        inForm<CheckBox>(a, R.id.registration_checkbox)[0].isChecked = true
        assertTrue(a.findViewById<View>(R.id.button_contract_apply).isEnabled)

        // Destroying through instrumentation runs the activity's onDestroy, which must unregister
        // the screen from the bus.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        assertFalse(EventBus.getDefault().isRegistered(screen))
    }

    @Test
    fun backFromTheContractLogsOut() {
        val a = toContract()
        // Back from the contract returns to WelcomeActivity and clears the stored phone.
        a.findViewById<View>(R.id.button_back_contract).performClick()
        assertEquals(WelcomeActivity::class.java, started(a))
        assertEquals(null, UserInfo.phone)
    }
}
