/*
 * Walks registration from WelcomeActivity against StandInServer. It covers the offer dialog, the
 * form the server sends, the invite prefilled from the install referrer, date and photo fields,
 * the SMS code and PIN creation. It also runs the cases without auto registration and with a
 * server error. openForm sets welcome, which row, edit, spinner, apply and error all search, so it
 * must come first in each form test. Rows are found by title text, so the tests follow the labels
 * the server sends. installReferrer must run before the activity starts, so that the referrer
 * service can be bound.
 */
package cards.baranka.presentation.screens.registration

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import backend.StandInServer

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.TestHost.until
import cards.baranka.data.GlobalData
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OfertaActivity
import cards.baranka.presentation.activities.StartTest
import cards.baranka.presentation.activities.WelcomeActivity
import cards.baranka.presentation.screens.RegistrationSuccessScreen

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()
        const val PHONE = "79990001122"
        const val INVITE = "Код приглашения от друга (если есть)"
    }

    /**
     * Set by openForm or by the offer test; using a helper before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var welcome: Activity

    /**
     * Only resets, with no sign-in, because these tests register a new phone.
     */
    @Before fun reset() = TestHost.reset()

    /** The form row whose title is [title]. */
    private fun row(title: String): View {
        val table = welcome.findViewById<ViewGroup>(R.id.list_registration_fields)
        for (i in 0 until table.childCount) {
            val r = table.getChildAt(i)
            // A row carries one of two title views depending on its kind; rows with neither never
            // match.
            val t = (r.findViewById<View>(R.id.requisite_item_edit_title) ?: r.findViewById<View>(R.id.registration_item_title)) as TextView?
            if (t?.text?.toString() == title) return r
        }
        throw AssertionError("No row $title")
    }

    private fun edit(title: String) = row(title).findViewById<EditText>(R.id.requisite_item_edit_value)
    private fun spinner(title: String) = row(title).findViewById<Spinner>(R.id.registration_spinner)
    private fun apply() = welcome.findViewById<Button>(R.id.button_registration_apply)
    private fun error() = welcome.findViewById<TextView>(R.id.registration_error_text)

    /** Welcome → Connect → "accept the offer" → the form the server sends. */
    private fun openForm() {
        // Cleared first, so the wait below sees the offer loaded by this launch and not one left
        // in the static from an earlier test.
        GlobalData.OFFER_URL = null
        welcome = StartTest.launch(WelcomeActivity::class.java)
        until("the offer") { GlobalData.OFFER_URL != null }
        welcome.findViewById<Button>(R.id.button_connect).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("the form") { welcome.findViewById<ViewGroup>(R.id.list_registration_fields).childCount > 0 }
    }

    /** What a phone with the Play Store has and Robolectric's has not: the install referrer service. */
    private fun installReferrer(referrer: String) {
        val app = RuntimeEnvironment.getApplication()
        // The store's package, its service component and the bind action are all registered, so
        // the service can be resolved and bound.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 80837300 })
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // As on a phone, unbinding (the referrer client's endConnection) reports no disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Binding to that component returns this stub, which answers every request with
        // install_referrer set to the given value.
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun getInstallReferrer(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        })
    }

    @Test
    fun aNewPhoneRegistersEntersTheSmsCodeSetsAPinAndLandsInTheApp() {
        installReferrer("FRIEND7")
        openForm()
        // The invite field must come prefilled from the referrer.
        assertEquals("FRIEND7", edit(INVITE).text.toString())

        edit("Номер телефона").setText(PHONE)
        edit("Фамилия").setText("Иванов")
        edit("Имя").setText("Иван")
        edit("Дата выдачи прав").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // The month is zero-based, so (2020, 2, 5) is 5 March, stored below as 05.03.2020.
            updateDate(2020, 2, 5)
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // A JPEG photo from the file picker, as its content uri
        val photo = File(welcome.cacheDir, "licence.jpg").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        row("Фото водительского удостоверения").findViewById<Button>(R.id.button_requisite_create).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val pick = shadowOf(welcome).nextStartedActivityForResult
        // The result carries a content uri from FileProvider for the cached photo.
        shadowOf(welcome).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(welcome, "ya.taksi.rabota.provider", photo)))

        apply().performClick()
        until("the SMS code screen") { welcome.findViewById<View>(R.id.code_input_screen).isShown }
        val code = StandInServer.smsCode(PHONE)
        for ((i, id) in intArrayOf(R.id.code_num_1, R.id.code_num_2, R.id.code_num_3, R.id.code_num_4).withIndex())
            // Each box gets one digit of the code the server recorded for this phone.
            welcome.findViewById<EditText>(id).setText(code.substring(i, i + 1))
        until("the registration results") { welcome.findViewById<View>(R.id.button_registration_begin_work).isShown }
        assertTrue(error().text.contains("Вы подключены"))

        val record = StandInServer.registrations()[0].asJsonObject
        assertEquals(PHONE, record["phone"].asString)
        // The server keeps form values keyed by field id: 4 holds the licence date and 20 the
        // invite.
        assertEquals("05.03.2020", record["fields"].asJsonObject["4"].asString)
        assertEquals("FRIEND7", record["fields"].asJsonObject["20"].asString)
        assertEquals(1, record["files"].asJsonArray.size())

        welcome.findViewById<Button>(R.id.button_registration_begin_work).performClick()
        until("the PIN screen") { welcome.findViewById<View>(R.id.pin_code_create_screen).isShown }
        for ((i, id) in intArrayOf(R.id.pin_code_create_num_1, R.id.pin_code_create_num_2, R.id.pin_code_create_num_3, R.id.pin_code_create_num_4).withIndex())
            // i + 5 fills the digits 5, 6, 7 and 8, the PIN asserted below.
            welcome.findViewById<EditText>(id).setText("${i + 5}")
        // Waits for the push token to reach the server before the PIN is confirmed.
        until("the park and push token") { StandInServer.client(PHONE)?.has("pushToken") == true }
        welcome.findViewById<Button>(R.id.button_create_pin_code).performClick()
        assertEquals("5678", UserInfo.pin)
        assertEquals(PHONE, UserInfo.phone)
        val main = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The main activity is asked to open its startWork screen.
        assertEquals("startWork", main.getStringExtra("openScreen"))
        assertEquals("101", UserInfo.customerId)
    }

    @Test
    fun withoutAutoRegistrationTheRequestGoesWithNoSmsAndItsSuccessScreenClosesToTheWelcome() {
        // With auto registration off, no SMS step follows the request.
        StandInServer.autoRegistration(false)
        openForm()
        edit("Номер телефона").setText(PHONE)
        edit("Фамилия").setText("Иванов")
        edit("Имя").setText("Иван")
        apply().performClick()
        until("the success screen") { welcome.findViewById<View>(R.id.screen_registration_success).isShown }
        assertEquals("Заявка принята. Парк свяжется с вами в течение дня.",
            welcome.findViewById<TextView>(R.id.screen_registration_success_text).text.toString())
        assertEquals(PHONE, StandInServer.registrations()[0].asJsonObject["phone"].asString)
        // No SMS code was issued for the phone.
        assertEquals(null, StandInServer.smsCode(PHONE))

        welcome.findViewById<View>(R.id.registration_success_button_close).performClick()
        // Runs the looper so the close click's work, which starts the activity checked below, is
        // done.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)

        // A success with a link opens it only on its button's tap.
        RegistrationSuccessScreen(welcome).show("Готово!", "Заявка принята.", "https://park.example/start", "Как начать работу", null)
        // Showing the screen alone starts nothing.
        assertEquals(null, shadowOf(welcome).nextStartedActivity)
        welcome.findViewById<View>(R.id.screen_registration_success_url).performClick()
        assertEquals("https://park.example/start", shadowOf(welcome).nextStartedActivity.dataString)
    }

    @Test
    fun readingTheOfferOpensTheServersOfferPage() {
        GlobalData.OFFER_URL = null
        welcome = StartTest.launch(WelcomeActivity::class.java)
        until("the offer") { GlobalData.OFFER_URL != null }
        welcome.findViewById<Button>(R.id.button_connect).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Builds the activity the welcome screen started, so its WebView can be inspected.
        val oferta = Robolectric.buildActivity(OfertaActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The offer page is the server's base URL plus pages/offer.
        assertEquals(StandInServer.start() + "pages/offer", shadowOf(oferta.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        assertEquals("Оферта", oferta.findViewById<TextView>(R.id.header_title).text.toString())
        assertFalse(welcome.findViewById<View>(R.id.registration_screen).isShown)
    }

    @Test
    fun requiredFieldsHoldApplyBackSubmitOnChangeReasksTheServerAndItsErrorIsShown() {
        openForm()
        // Apply stays disabled until phone, surname and name are filled; the phone's format is
        // checked later, by the server.
        assertFalse(apply().isEnabled)
        edit("Номер телефона").setText("12345")
        edit("Фамилия").setText("Иванов")
        assertFalse(apply().isEnabled)
        edit("Имя").setText("Иван")
        assertTrue(apply().isEnabled)

        spinner("Марка авто").setSelection(3, false)
        // Choosing the make asks the server again for its models, and the wait ends when two
        // arrive.
        until("the models of LADA") { spinner("Модель авто").count == 2 }
        assertEquals("Granta", spinner("Модель авто").selectedItem)
        // Text already typed survives the form being rebuilt.
        assertEquals("Иван", edit("Имя").text.toString())

        // A photo from the camera, whose app answers with an intent that carries no data
        shadowOf(welcome.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        row("Фото водительского удостоверения").findViewById<Button>(R.id.button_requisite_create).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val shot = TestHost.waitFor("the camera") { shadowOf(welcome).nextStartedActivityForResult }
        // The camera answers RESULT_OK with an empty intent, so the file the app prepared is used.
        shadowOf(welcome).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        // The prepared file's name, starting with JPEG_, is shown in the row.
        assertTrue(row("Фото водительского удостоверения").findViewById<TextView>(R.id.requestFileName).text.startsWith("JPEG_"))

        apply().performClick()
        until("the server's error") { error().isShown }
        // The server's message names the field with the bad phone.
        assertEquals("Неверный номер телефона в поле «Номер телефона»", error().text.toString())
        assertTrue(apply().isEnabled)
        // Apply is enabled again and nothing was registered.
        assertEquals(0, StandInServer.registrations().size())
    }
}
