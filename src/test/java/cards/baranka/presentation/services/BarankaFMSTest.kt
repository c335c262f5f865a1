/*
 * Delivers pushes to BarankaFMS services built by Robolectric and follows each one to where it
 * lands. A news push through handleMessage leaves a single notification. Its content intent is
 * then built as SplashActivity and walked through Welcome, the PIN screen and NewHelpActivity to
 * MainActivity, whose news list must lead with the push's body. The same push through
 * onMessageReceived starts WelcomeActivity, which must carry the news on to MainActivity. An order
 * push reaches MainActivity with its data, and an Intercom push starts nothing and posts no
 * notification.
 */
package cards.baranka.presentation.services

import android.app.Application
import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.presentation.activities.AuthorizeActivity
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.activities.NewHelpActivity
import cards.baranka.presentation.activities.SplashActivity
import cards.baranka.presentation.activities.WelcomeActivity
import cards.baranka.presentation.screens.Drive

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J24: a push, delivered as the push host does, reaches the news, MainActivity or Intercom's client. */
@RunWith(RobolectricTestRunner::class)
class BarankaFMSTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestHost.startServer()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * OPEN_NEWS in the data plus a notification title and body; both news tests send this, through
     * different entry points.
     */
    private val news = RemoteMessage(mapOf("OPEN_NEWS" to "1"), RemoteMessage.Notification("Новости парка", "Новые тарифы"))

    @Before
    fun setUp() = Drive.reset(signedIn = true)

    /**
     * A fresh service for each call, taken through onCreate.
     */
    private fun fms() = Robolectric.setupService(BarankaFMS::class.java)

    private fun newsTitles(main: MainActivity): List<String> {
        val list = Drive.news(main)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.news_name).text.toString() }
    }

    @Test
    fun aNewsPushInTheBackgroundShowsANotificationWhoseTapLeadsThroughThePinToTheNews() {
        // This path posts a notification instead of starting an activity, and exactly one must
        // exist.
        fms().handleMessage(news)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Новости парка", shadowOf(notification).contentTitle)

        notification.contentIntent.send()
        // Sending the content intent only queues an activity start; the test builds that intent as
        // SplashActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val welcome = Drive.next(splash, WelcomeActivity::class.java)
        TestHost.idle()
        val authorize = Drive.next(welcome, AuthorizeActivity::class.java)
        TestHost.until("the PIN entry") { authorize.findViewById<View>(R.id.pin_code_enter_screen)?.visibility == View.VISIBLE }
        // Each of the four boxes gets one character of TestHost.PIN, at index 0 to 3.
        intArrayOf(R.id.pin_code_enter_num_1, R.id.pin_code_enter_num_2, R.id.pin_code_enter_num_3, R.id.pin_code_enter_num_4)
            .forEachIndexed { i, id -> authorize.findViewById<EditText>(id).setText(TestHost.PIN.substring(i, i + 1)) }
        val main = Drive.next(Drive.next(authorize, NewHelpActivity::class.java), MainActivity::class.java)
        // The push's body, the notification text, leads the list ahead of the other two titles.
        assertEquals(listOf("Новые тарифы", "Вывод без комиссии", "Онлайн-касса"), newsTitles(main))
    }

    @Test
    fun aPushWithoutTypeOpensWelcomeWhichKeepsTheNewsFlagOnItsWayToMain() {
        fms().onMessageReceived(news)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, intent.component!!.className)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        val main = Drive.next(welcome, MainActivity::class.java)
        assertEquals("Новые тарифы", newsTitles(main).first())
    }

    @Test
    fun anOrderPushGoesToMainWithItsPayloadAndAnIntercomPushOnlyToIntercom() {
        val service = fms()
        // TIMESTAMP "1" is sent so the check below can see that it is replaced.
        service.onMessageReceived(RemoteMessage(mapOf("TYPE" to "NEW_ORDER_REJECT", "ID" to "1001", "TIMESTAMP" to "1"), null))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("NEW_ORDER_REJECT", intent.getStringExtra("TYPE"))
        assertEquals("1001", intent.getStringExtra("ID"))
        // The delivery time replaces a TIMESTAMP sent in the payload.
        assertNotEquals("1", intent.getStringExtra("TIMESTAMP"))

        service.onMessageReceived(RemoteMessage(mapOf("intercom_push" to "1", "conversation_id" to "7"), null))
        // No activity start and no notification: an Intercom push opens nothing of the app's own.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
