/*
 * Checks the dashboard, StartScreen, as MainActivity shows it to a signed-in driver: card
 * balances, the banner, the latest checks, pull-to-refresh and the card strip's snapping.
 * Shell.launch builds the activity and dashboard waits until the two seeded checks are listed.
 * Each test then reads or taps views and changes the driver's data on the server to see the screen
 * follow it. Balances are read as the text on each card of the strip, so their number format is
 * checked too.
 */
package cards.baranka.presentation.screens

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.StandInServer
import cards.baranka.DrawerPages
import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.OnlineCashActivity
import cards.baranka.presentation.activities.ReferalActivity
import cards.baranka.presentation.activities.Shell
import cards.baranka.presentation.screens.main.MainScreen
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()
    }

    /**
     * Every test starts from a reset host with a signed-in driver.
     */
    @Before fun setUp() {
        TestHost.reset()
        TestHost.signIn()
    }

    private fun dashboard(): Pair<MainActivity, View> {
        val activity = Shell.launch()
        // Two check rows mean the widgets' reply is in.
        TestHost.until("the dashboard's widgets") {
            (Shell.fragment(activity) as? StartScreen)?.view?.findViewById<LinearLayout>(R.id.checksLinearLayout)?.childCount == 2
        }
        return activity to Shell.fragment(activity)!!.requireView()
    }

    private fun checks() = StandInServer.client(TestHost.PHONE).getAsJsonArray("checks")

    /**
     * The trimmed balance text of each card, left to right.
     */
    private fun balances(v: View) = v.findViewById<LinearLayout>(R.id.layoutCards).let { cards ->
        (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.card_balance).text.toString().trim() }
    }

    @Test
    fun showsTheServersWidgetsOpensBannerAndCheckAndRefreshesACard() {
        val (activity, v) = dashboard()
        // The second card shows 3400.50 less its 150 frozen as "3 250,50 ₽"; the others drop their
        // zero kopecks.
        assertEquals(listOf("12 500 ₽", "3 250,50 ₽", "800 ₽"), balances(v))
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.workingSwitchLayout).visibility)
        assertEquals("Включите приём заказов, чтобы получать заказы парка", v.findViewById<TextView>(R.id.ordersSwitchContentText).text.toString())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.recyclerViewServices).visibility)

        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.webBanner).visibility)
        v.findViewById<View>(R.id.webBanner).performClick()
        val banner = shadowOf(activity).nextStartedActivity
        assertEquals(ReferalActivity::class.java.name, banner.component?.className)
        // The banner's page URL is the API base from the api.url system property plus pages/promo.
        assertEquals(System.getProperty("api.url") + "pages/promo", banner.getStringExtra("LOADING_URL"))

        // The last checks, newest first; a tap opens the check's QR page.
        val rows = v.findViewById<LinearLayout>(R.id.checksLinearLayout)
        // Checks are listed newest first: the first row is the server's second check, whose url is
        // asserted below.
        assertEquals("# ch2", rows.getChildAt(0).findViewById<TextView>(R.id.checkId).text.toString())
        rows.getChildAt(0).performClick()
        // The QR page starts only after a reply, so the test waits for it before taking the
        // intent.
        TestHost.until("the check's QR screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val qr = shadowOf(activity).nextStartedActivity
        assertEquals(OnlineCashActivity::class.java.name, qr.component?.className)
        // The page to open is passed as the ordinal of OnlineCashActivity.FragmentType.
        assertEquals(OnlineCashActivity.FragmentType.CHECK_QR.ordinal, qr.getIntExtra("startFragment", -1))
        assertEquals(checks()[1].asJsonObject.get("url").asString, qr.getStringExtra("url"))

        // A card's refresh asks the server for that card's balance again.
        StandInServer.client(TestHost.PHONE).getAsJsonArray("cards")[0].asJsonObject.addProperty("balance", "13000.00")
        // Only the server's value changed; the spinner tap fetches that card again, and 13000.00
        // shows as "13 000 ₽".
        v.findViewById<LinearLayout>(R.id.layoutCards).getChildAt(0).findViewById<View>(R.id.loadingSpinner).performClick()
        TestHost.until("the refreshed balance") { balances(v)[0] == "13 000 ₽" }
    }

    @Test
    fun aCheckWithoutItsPageToastsAndAPullShowsThatNoChecksAreLeft() {
        val (activity, v) = dashboard()
        // The first shown row is checks()[1], so its check now has no page URL.
        checks()[1].asJsonObject.remove("url")
        v.findViewById<LinearLayout>(R.id.checksLinearLayout).getChildAt(0).performClick()
        TestHost.until("the toast") { ShadowToast.getTextOfLatestToast() == "Не удалось загрузить чек" }
        // No activity is started for that check.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Replacing checks with an empty array leaves nothing to list on the next refresh.
        StandInServer.client(TestHost.PHONE).add("checks", JsonArray())
        // Pull the dashboard down by 300 px.
        val refresh = v.findViewById<SwipeRefreshLayout>(R.id.startScreenRefreshLayout)
        fun pull() {
            val down = SystemClock.uptimeMillis()
            // Every event carries the same down time, so the layout sees one gesture.
            fun touch(action: Int, y: Float) = refresh.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 50f, y, 0))
            touch(MotionEvent.ACTION_DOWN, 10f)
            // Twenty moves of 30 px take the finger from 10 to 610.
            for (step in 1..20) touch(MotionEvent.ACTION_MOVE, 10f + step * 30f)
            touch(MotionEvent.ACTION_UP, 610f)
            // Robolectric runs the spinner's move itself but, unlike a phone's frame, never calls the view's
            // onAnimationEnd, which is where the layout calls its refresh listener.
            val spinner = ReflectionHelpers.getField<View>(refresh, "mCircleView")
            // The reflection reaches the layout's own spinner view; its move is done once it holds
            // no animation.
            TestHost.until("the spinner's move") { spinner.animation == null }
            ReflectionHelpers.callInstanceMethod<Unit>(spinner, "onAnimationEnd")
        }
        pull()
        TestHost.until("the text that no checks are left") { v.findViewById<View>(R.id.textNoChecks).visibility == View.VISIBLE }

        // A pull the server refuses (a park the driver left) ends its spinner and says so.
        UserInfo.customerId = "999"
        pull()
        TestHost.until("the refusal") { ShadowToast.getTextOfLatestToast() == "Нет информации о виджетах" }
        // After the refusal the layout is no longer refreshing.
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun theStripSnapsToTheLastCardAndRepliesAfterTheDashboardIsLeftAreDropped() {
        val (activity, v) = dashboard()
        // Two swipes to the left bring the last card fully into view.
        val strip = v.findViewById<HorizontalScrollView>(R.id.scrollCards)
        // Each swipe moves the strip 150 px by scrollTo between a down and an up at the same
        // point, so only the offset changes and the release lets the strip snap.
        repeat(2) {
            val x = strip.scrollX
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 60f, 0))
            strip.scrollTo(x + 150, 0)
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 60f, 0))
            DrawerPages.frames(activity)
        }
        // The index counts from zero, so 2 is the third and last card.
        assertEquals(2, MainActivity.currentCardsIndexInStartScreen)
        // Snapped to the end: scrollX equals the content width less the screen width, the largest
        // offset.
        assertEquals(strip.getChildAt(0).width - activity.resources.displayMetrics.widthPixels, strip.scrollX)

        // A check tapped and a refresh asked for, then the history opened before either reply.
        v.findViewById<LinearLayout>(R.id.checksLinearLayout).getChildAt(0).performClick()
        // The refresh listener is fetched by reflection and called directly, with no pull.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(v.findViewById(R.id.startScreenRefreshLayout), "mListener").onRefresh()
        v.findViewById<View>(R.id.showHistoryText).performClick()
        // Runs the fragment switch now, so MainScreen is on before either reply comes.
        activity.supportFragmentManager.executePendingTransactions()
        assertTrue(Shell.fragment(activity) is MainScreen)
        // Ten idles give both replies time to arrive; the check's reply must start no activity
        // once the dashboard is gone.
        repeat(10) { TestHost.idle() }
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun cardsShowAMissingBalanceAsZeroMillionsToTheKopeckAndDropTheFrozenLineOnceItIsZero() {
        val cards = StandInServer.client(TestHost.PHONE).getAsJsonArray("cards")
        cards[1].asJsonObject.addProperty("balance", "12345678.90")
        // The second card gets a balance in the millions and the third loses its balance field.
        cards[2].asJsonObject.remove("balance")
        val (_, v) = dashboard()
        // A missing balance shows as "0 ₽", and 12345678.90 less the 150 frozen shows as "12 345
        // 528,90 ₽", a space between each group of thousands.
        assertEquals(listOf("12 500 ₽", "12 345 528,90 ₽", "0 ₽"), balances(v))

        // The frozen 150 ₽ released: the card's refresh shows the whole balance on a card of the usual height.
        cards[1].asJsonObject.addProperty("balanceFrozen", "0.00")
        // The same card view is kept, so its container and height can be read after the refresh.
        val card = v.findViewById<LinearLayout>(R.id.layoutCards).getChildAt(1)
        card.findViewById<View>(R.id.loadingSpinner).performClick()
        // Frozen at 0.00, the whole balance is shown.
        TestHost.until("the refreshed balance") { balances(v)[1] == "12 345 678,90 ₽" }
        TestHost.idle(300) // the card's own reply and the list of all balances
        // The value still holds once both replies are in.
        assertEquals("12 345 678,90 ₽", balances(v)[1])
        assertEquals(View.GONE, card.findViewById<View>(R.id.card_frozen_balance_container).visibility)
        // 190 dp in pixels at the screen's density, truncated as toInt does.
        assertEquals((190 * card.resources.displayMetrics.density).toInt(), card.layoutParams.height)
    }
}
