/*
 * Checks the invite screen and the referral-bonus screen, each reached from the shell's drawer,
 * with Drive building a signed-in shell and following the activity it starts. The invite test
 * reads the code and conditions, copies the code to the clipboard and checks the share intent. The
 * bonus test reads the first period's amount, drivers and conditions, then picks the second period
 * in the spinner and expects the empty-list message. Both wait on server data through
 * TestHost.until before they assert.
 */
package cards.baranka.presentation.activities

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.screens.Drive

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20 invite a friend, J21 referral bonuses: the drawer items and what the server tells of the driver's referrals. */
@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    companion object {
        /** Robolectric's own spinner tells its listener of setSelection at once and with no row view; a phone's, from its layout. */
        private const val REAL_SPINNER = "robolectric.useRealSpinnerSelection"

        /**
         * The spinner property is set for the whole class, so the period picks go through the
         * layout as they would on a phone.
         */
        @BeforeClass @JvmStatic
        fun server() {
            TestHost.startServer()
            System.setProperty(REAL_SPINNER, "true")
        }

        @AfterClass @JvmStatic
        fun done() {
            System.clearProperty(REAL_SPINNER)
        }
    }

    @Before
    fun setUp() = Drive.reset(signedIn = true)

    /**
     * Reads the text of the TextView with that id under the view given, as a plain String.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun inviteAFriendShowsTheCodeAndConditionsCopiesTheCodeAndSharesTheInvite() {
        val main = Drive.main()
        Drive.menu(main, AppPage.REFER_FRIEND)
        val referral = Drive.next(main, ReferralActivity::class.java)
        val root = referral.window.decorView
        // The code comes from the server, so the test waits for it before checking the other
        // texts.
        TestHost.until("the code") { text(root, R.id.code) == "IVAN5001" }
        assertEquals("Бонус 1000 ₽ за друга, который выполнит 50 поездок за месяц.", text(root, R.id.conditionsLabel).trim())

        // Clicking the code's square puts the code on the system clipboard as the first item of
        // the primary clip.
        root.findViewById<View>(R.id.codeSquareBuffer).performClick()
        val clipboard = referral.getSystemService(ClipboardManager::class.java)
        assertEquals("IVAN5001", clipboard.primaryClip!!.getItemAt(0).text.toString())

        root.findViewById<View>(R.id.buttonShareApp).performClick()
        // The started intent wraps the send intent, which is read back from EXTRA_INTENT.
        val share = shadowOf(referral).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // Only the end of the shared text is checked: the invite link with the park and the code,
        // then two line breaks.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("pages/referral?park=101&referrer=IVAN5001&utm_source=social\n\n"))
    }

    @Test
    fun bonusesShowTheFirstPeriodsDriversAndAPeriodWithoutDriversShowsItsMessage() {
        val main = Drive.main()
        Drive.menu(main, AppPage.REFERAL_BONUSES)
        val program = Drive.next(main, ReferralProgramActivity::class.java)
        val root = program.window.decorView
        val drivers = root.findViewById<LinearLayout>(R.id.driverListLinearLayout)
        // Three rows in the list mean the first period's drivers have arrived.
        TestHost.until("May's drivers") { drivers.childCount == 3 }
        assertEquals("2000 ₽", text(root, R.id.amount))
        assertEquals(listOf("Пётр Сидоров", "Олег Смирнов", "Анна Котова"), (0 until 3).map { text(drivers.getChildAt(it), R.id.driverName) })
        // One row per condition the server sent: two here.
        assertEquals(2, root.findViewById<LinearLayout>(R.id.conditionListLinearLayout).childCount)
        assertEquals(program.getString(R.string.referral_program_all_conditions_label), text(root, R.id.conditionsLabel))

        val spinner = root.findViewById<Spinner>(R.id.spinnerItem)
        // Periods are listed newest first.
        assertEquals(listOf("Май 2024", "Апрель 2024"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // With the real-spinner property, the listener runs once the layout has placed the
        // spinner, so the result is awaited below, not read at once.
        spinner.setSelection(1)
        val message = root.findViewById<View>(R.id.noDriversMessage)
        TestHost.until("April's empty list") { message.visibility == View.VISIBLE }
        // The list is hidden, not just emptied, while the message shows, and the amount drops to
        // zero.
        assertEquals(View.GONE, drivers.visibility)
        assertEquals("0 ₽", text(root, R.id.amount))
    }

    @Test
    fun refusedBonusPeriodsDoNotLeaveTheScreenBlocked() {
        // An id the server does not know makes it refuse the bonus periods.
        UserInfo.customerId = "999" // a park the server does not have him in
        val program = Robolectric.buildActivity(ReferralProgramActivity::class.java).setup().get()
        // Passes only if the progress bar is hidden after the refusal.
        TestHost.until("the refusal") { program.findViewById<View>(R.id.referralProgramProgressBar).visibility == View.GONE }
    }
}
