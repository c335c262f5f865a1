/*
 * Drives OnlineCashActivity and CassaActivity under Robolectric against StandInServer, comparing
 * what the screens show with the client record the server holds, read through checks(). Each test
 * builds an activity, then uses TestHost.waitFor to wait until the fragment in
 * onlineCashFragmentContainer, found with shown, reaches a given state. It then acts through that
 * fragment's views: issue fills the amount and phone and taps the check button, leave moves to the
 * check list, and decode reads the QR bitmap back with ZXing. All tests share one server record,
 * so the server starts once for the class and each test first resets and signs in.
 */
package cards.baranka.presentation.screens.cash

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import backend.StandInServer

import cards.baranka.DrawerPages.drawerPage
import cards.baranka.DrawerPages.main
import cards.baranka.DrawerPages.started
import cards.baranka.TestHost.idle
import cards.baranka.TestHost.waitFor
import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.server.TaxiApi
import cards.baranka.presentation.activities.CassaActivity
import cards.baranka.presentation.activities.OnlineCashActivity

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnlineCashTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestHost.startServer()
    }

    @Before
    fun setUp() {
        // Reset runs before signIn, so the sign-in lands on a cleared state; later asserts count
        // checks from the server's starting two.
        TestHost.reset()
        TestHost.signIn()
    }

    @Test
    fun cashboxPageIssuesACheckWhoseQrCodeIsItsUrl() {
        // The phone's brightness, and the app allowed to change it (on its page of that setting).
        val app = RuntimeEnvironment.getApplication()
        // Grants the WRITE_SETTINGS app op, so the screen may change brightness; this is what lets
        // the test expect 250 on the QR screen and 100 again afterwards.
        writeSettings(AppOpsManager.MODE_ALLOWED)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 100)
        // The intent is taken from drawerPage, given the main activity and the entry title, rather
        // than built by hand.
        val controller = Robolectric.buildActivity(OnlineCashActivity::class.java, drawerPage(main().get(), "Онлайн-касса", OnlineCashActivity::class.java)).setup()
        val cash = controller.get()
        // Waits for all three card ids, because the swipe below needs the cards in place.
        val screen = waitFor("cards") { cash.shown<CashMainScreen>()?.takeIf { it.cardIdList.size == 3 } }
        // The driver swipes to the second card: a drag of more than 100 px moves one card on.
        val cards = screen.requireView().findViewById<View>(R.id.scrollCards)
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The 150 px scroll between DOWN and UP stands for the drag; it is past the 100 px step,
        // so on UP the form moves one card on, and the "c2" assert below confirms it.
        cards.scrollTo(150, 0)
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        issue(screen, "307.05")

        val qr = waitFor("QR screen") { cash.shown<CashQRScreen>() }
        // The newest check is the last element of the server's checks array.
        val check = checks().last().asJsonObject
        assertEquals(307.05, check.get("amount").asDouble, 0.0)
        assertEquals("9161234567", check.get("clientPhone").asString)
        assertEquals("c2", check.get("cardId").asString)
        // The QR must encode exactly the URL the server stored for this check.
        assertEquals(check.get("url").asString, decode(qr.requireView().findViewById(R.id.checkImage)))
        assertEquals(250, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        cash.onBackPressed()
        // The form asks for the cards again; the driver moves on once they are in.
        val form = waitFor("back on the form with its cards") {
            // Counts the drawn card views in layoutCards rather than only the id list, so the next
            // issue hits a form whose cards are actually shown.
            cash.shown<CashMainScreen>()?.takeIf { it.view?.findViewById<LinearLayout>(R.id.layoutCards)?.childCount == 3 }
        }
        // Leaving the QR screen puts back the 100 set at the start.
        assertEquals(100, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        // The form shows the first card again, and the next check goes on it.
        issue(form, "150.5")
        waitFor("QR screen") { cash.shown<CashQRScreen>() }
        // "c1" shows that coming back resets the card choice to the first card.
        assertEquals("c1", checks().last().asJsonObject.get("cardId").asString)
        // The driver leaves the app and comes back, then goes on to the form: the phone has its own brightness again.
        controller.pause().stop().restart().resume()
        idle()
        // The QR screen may or may not still be on top after the restart, so back is pressed only
        // if it is.
        if (cash.shown<CashQRScreen>() != null) cash.onBackPressed()
        waitFor("back on the form") { cash.shown<CashMainScreen>()?.view }.findViewById<TextView>(R.id.buttonReadAll).performClick()
        assertEquals(100, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        // Four rows: the server's two starting checks plus the two issued in this test.
        val list = waitFor("the list") { listed(cash, 4) }
        // Finds the first check's row by its "# id" label, since the list order is not asserted.
        val row = (0 until 4).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.checkId).text.toString() == "# " + check.get("id").asString }
        // The list keeps the cents, then adds a space and the ruble sign.
        assertEquals("307.05 \u20BD", row.findViewById<TextView>(R.id.checkAmount).text.toString())
    }

    @Test
    fun theAmountKeepsTwoDecimalsAndAnEmptyAmountOrA9DigitPhoneIsRefusedWithItsToast() {
        val cash = open(Intent(RuntimeEnvironment.getApplication(), OnlineCashActivity::class.java))
        val root = waitFor("cards") { cash.shown<CashMainScreen>()?.takeIf { it.cardIdList.size == 3 } }.requireView()
        val amount = root.findViewById<EditText>(R.id.amountText)
        // Typed one character at a time, the third decimal is refused: 12.345 becomes 12.34 with
        // the sign the field appends.
        type(amount, "12.345")
        assertEquals("12.34 \u20BD", amount.text.toString())

        // An empty amount with a valid ten-digit phone must get the inter_amount toast.
        amount.setText("")
        type(root.findViewById(R.id.phoneNumber), "9161234567")
        root.findViewById<Button>(R.id.buttonGetCheck).performClick()
        assertEquals(cash.getString(R.string.inter_amount), ShadowToast.getTextOfLatestToast())

        type(amount, "10")
        root.findViewById<EditText>(R.id.phoneNumber).setText("")
        // Nine digits, one short of the ten used elsewhere, must get the inter_phone_number toast.
        type(root.findViewById(R.id.phoneNumber), "916123456")
        root.findViewById<Button>(R.id.buttonGetCheck).performClick()
        assertEquals(cash.getString(R.string.inter_phone_number), ShadowToast.getTextOfLatestToast())
        idle()
        // Only the server's two starting checks remain after the looper runs, so neither refused
        // tap sent a check.
        assertEquals(2, checks().size())
    }

    @Test
    fun aCheckAskedForBeforeTheCardsCameIsRefusedAndRepliesToAFormTheDriverLeftAreDropped() {
        // Declared without a value because it is assigned inside the synchronized block and used
        // after it.
        val cash: OnlineCashActivity
        // The server answers nothing while the test holds its lock: the cards have not come when the driver taps.
        synchronized(StandInServer::class.java) {
            cash = open(Intent(RuntimeEnvironment.getApplication(), OnlineCashActivity::class.java))
            // The form exists right after setup, so no wait is needed; only its cards are still
            // outstanding.
            val form = cash.shown<CashMainScreen>()!!
            issue(form, "100")
            assertEquals("Не удалось загрузить карты", ShadowToast.getTextOfLatestToast())
            // Runs the transaction at once, so the form is already replaced when the held replies
            // arrive after the lock is released.
            leave(cash, form)
        }
        // The cards come to the form the driver left for the list.
        replies()
        // Still two, so the tap made before the cards came sent no check.
        assertEquals(2, checks().size())

        cash.onBackPressed()
        val form = waitFor("the form with its cards") { cash.shown<CashMainScreen>()?.takeIf { it.cardIdList.size == 3 } }
        synchronized(StandInServer::class.java) {
            issue(form, "100")
            leave(cash, form)
            // The server forgets the sign-in, so it refuses the check.
            StandInServer.reset()
        }
        // The server's refusal must still reach a toast, even though the form that asked has been
        // left.
        replies()
        assertEquals("Невозможно создать чек", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aReturnToTheCashboxKeepsItsScreenAndBackFromTheFirstLeavesIt() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(OnlineCashActivity::class.java, Intent(app, OnlineCashActivity::class.java)).setup()
        val cash = controller.get()
        waitFor("the form") { cash.shown<CashMainScreen>()?.view }.findViewById<TextView>(R.id.buttonReadAll).performClick()
        waitFor("the list") { cash.shown<CashCheckListScreen>() }
        // The app sent to the background and brought back
        controller.pause().stop().start().resume()
        idle()
        // With T = Any, shown returns whatever fragment is in the container, and here it must
        // still be the list.
        assertTrue(cash.shown<Any>() is CashCheckListScreen)
        cash.onBackPressed()
        waitFor("the form") { cash.shown<CashMainScreen>() }
        // Back from the form, which is the first screen, must finish the activity.
        cash.onBackPressed()
        assertTrue(cash.isFinishing)
    }

    @Test
    fun dashboardChecksOpenTheirQrAndTheListWhereACheckIsDeletedAfterYes() {
        // Brightness changes are denied this time, so the QR screen is expected to open the
        // settings page instead.
        writeSettings(AppOpsManager.MODE_ERRORED)
        val main = main().get()
        // Waits for the server's two starting checks on the dashboard.
        val rows = waitFor("last checks") { main.findViewById<LinearLayout>(R.id.checksLinearLayout)?.takeIf { it.childCount == 2 } }
        // Whole amounts lose their ".0"; the others keep their cents.
        assertEquals(listOf("307.05 \u20bd", "280 \u20bd"), (0 until 2).map { rows.getChildAt(it).findViewById<TextView>(R.id.checkAmount).text.toString() })
        rows.getChildAt(0).performClick()
        // started returns the intent the dashboard launched on the click, and it is then built
        // into an activity.
        val fromDashboard = open(started(main, OnlineCashActivity::class.java))
        val qr = waitFor("QR screen") { fromDashboard.shown<CashQRScreen>() }
        // The first row is ch2, so its QR must encode ch2's stored URL.
        assertEquals(url("ch2"), decode(qr.requireView().findViewById(R.id.checkImage)))
        // Not allowed to change the brightness, it opens its page of that setting.
        assertEquals("package:" + main.packageName, generateSequence { shadowOf(fromDashboard).nextStartedActivity }
            .find { it.action == Settings.ACTION_MANAGE_WRITE_SETTINGS }?.dataString)

        main.findViewById<TextView>(R.id.getAllChecksText).performClick()
        val cash = open(started(main, OnlineCashActivity::class.java))
        val list = waitFor("list") { listed(cash, 2) }
        assertEquals("# ch2", list.getChildAt(0).findViewById<TextView>(R.id.checkId).text.toString())
        list.getChildAt(0).performClick()
        val delete = waitFor("QR screen") { cash.shown<CashQRScreen>() }.requireView().findViewById<TextView>(R.id.buttonCheckDelete)
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(2, checks().size())
        delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls, because the deletion request completes asynchronously.
        waitFor("the deletion") { checks().takeIf { it.size() == 1 } }
        assertEquals("ch1", checks()[0].asJsonObject.get("id").asString)
        // Back on a fresh list; its load races the deletion, so the driver pulls it to refresh.
        val fresh = waitFor("the list again") { cash.shown<CashCheckListScreen>()?.takeIf { it.view != null } }
        val refresh = fresh.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val left = waitFor("the list without it") { listed(cash, 1) }
        assertEquals("# ch1", left.getChildAt(0).findViewById<TextView>(R.id.checkId).text.toString())
    }

    @Test
    fun aCheckListTheServerFailsWithAnErrorPageShowsItsEmptyText() {
        // Makes the server answer the getBClientChecks call with a 404.
        StandInServer.trouble("getBClientChecks", 404)
        val cash = open(Intent(RuntimeEnvironment.getApplication(), OnlineCashActivity::class.java)
            .putExtra("startFragment", OnlineCashActivity.FragmentType.CHECK_LIST.ordinal))
        waitFor("the empty text") { cash.shown<CashCheckListScreen>()?.view?.findViewById<View>(R.id.textNoChecks)?.takeIf { it.isShown } }
    }

    @Test
    fun cassaStartedWithPriceAndPhoneIssuesTheCheckAtOnceOtherwiseItsFormAsks() {
        val cassa = cassa("250", "+79161234567")
        // Price and phone in the intent issue the check with no tap.
        waitFor("the check") { cassa.findViewById<View>(R.id.cassa_check_layout).takeIf { it.isShown } }
        val check = checks().last().asJsonObject
        assertEquals(250.0, check.get("amount").asDouble, 0.0)
        // The leading plus of +79161234567 is dropped in the stored phone.
        assertEquals("79161234567", check.get("clientPhone").asString)
        assertEquals(check.get("url").asString, decode(cassa.findViewById(R.id.cassa_check_qr_code)))

        // "+7916" is too short, so the form asks instead of issuing; the count of 3 is the two
        // starting checks plus the one above.
        val form = cassa("99.5", "+7916")
        idle()
        assertTrue(form.findViewById<View>(R.id.cassa_create_check_layout).isShown)
        assertEquals(3, checks().size())
        val phone = form.findViewById<EditText>(R.id.cassa_create_check_phone)
        // Cleared first, because type inserts at the cursor and would otherwise append to the
        // prefilled phone.
        phone.setText("")
        type(phone, "9162223344")
        form.findViewById<View>(R.id.cassa_create_check_ok_button).performClick()
        waitFor("the check") { form.findViewById<View>(R.id.cassa_check_layout).takeIf { it.isShown } }
        assertEquals(99.5, checks().last().asJsonObject.get("amount").asDouble, 0.0)
        assertEquals("79162223344", checks().last().asJsonObject.get("clientPhone").asString)
    }

    // ---- helpers

    private fun issue(form: CashMainScreen, amount: String) {
        // Always uses phone 9161234567, which the first test expects stored as clientPhone.
        val root = form.requireView()
        type(root.findViewById(R.id.amountText), amount)
        type(root.findViewById(R.id.phoneNumber), "9161234567")
        root.findViewById<Button>(R.id.buttonGetCheck).performClick()
    }

    private fun leave(cash: OnlineCashActivity, form: CashMainScreen) {
        form.requireView().findViewById<TextView>(R.id.buttonReadAll).performClick()
        // Runs the list transaction now instead of on a later looper pass.
        cash.supportFragmentManager.executePendingTransactions()
    }

    /** Every request answered, and its callback run. */
    private fun replies() {
        // Polls the OkHttp dispatcher until no call is running; idle comes after, so the callbacks
        // of the finished calls also run on the main thread.
        TestHost.until("the replies") { TaxiApi.getClient().dispatcher().runningCallsCount() == 0 }
        idle()
    }

    private fun writeSettings(mode: Int) {
        val app = RuntimeEnvironment.getApplication()
        // Sets the op for this process's uid and package, which is the pair an app-op check for
        // this app looks up.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)
    }

    /**
     * The !! fails the test outright if the signed-in client has no record on the server.
     */
    private fun checks() = StandInServer.client(TestHost.PHONE)!!.getAsJsonArray("checks")

    /**
     * first throws NoSuchElementException when no check has that id.
     */
    private fun url(id: String) = checks().first { it.asJsonObject.get("id").asString == id }.asJsonObject.get("url").asString

    /**
     * Stays null until the list has exactly the given number of children, so waitFor keeps
     * polling.
     */
    private fun listed(cash: OnlineCashActivity, rows: Int): RecyclerView? =
        cash.shown<CashCheckListScreen>()?.view?.findViewById<RecyclerView>(R.id.checksRecyclerView)?.takeIf { it.childCount == rows }

    private fun cassa(price: String, phone: String): CassaActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CassaActivity::class.java)
            .putExtra(CassaActivity.PRICE, price).putExtra(CassaActivity.PHONE, phone)
        return Robolectric.buildActivity(CassaActivity::class.java, intent).setup().get()
    }

    private fun open(intent: Intent): OnlineCashActivity =
        Robolectric.buildActivity(OnlineCashActivity::class.java, intent).setup().get()

    /**
     * The as? cast yields null both when the container is empty and when it holds another fragment
     * type.
     */
    private inline fun <reified T> FragmentActivity.shown(): T? =
        supportFragmentManager.findFragmentById(R.id.onlineCashFragmentContainer) as? T

    /** Keys typed one by one at the cursor, as a keyboard does. */
    private fun type(field: EditText, text: String) =
        text.forEach { field.text.insert(maxOf(field.selectionStart, 0), it.toString()) }

    private fun decode(image: ImageView): String {
        val bitmap: Bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies every pixel as an ARGB int with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // A drawn code, not a photo: read it as one, or some URLs (the server's port varies) fail to locate.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }
}
