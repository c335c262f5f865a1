/*
 * Follows the app's launch the way the launcher does it: the package's launch intent, then each
 * activity that the previous one starts. launch builds every activity with setup, lets the main
 * looper run so that posted starts are queued, and pops the next started intent from the
 * application's shadow. The tests check the welcome screen's buttons, a saved login going on to
 * AuthorizeActivity, and a news tap reaching AuthorizeActivity just once with the news flag.
 */
package cards.baranka.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button

import cards.baranka.R
import cards.baranka.TestHost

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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = TestHost.startServer()

        /**
         * The launcher's start: the manifest's launcher activity, then each activity it starts in
         * turn, until one starts none or one of class [until] is reached.
         */
        fun launch(until: Class<out Activity>? = null): Activity {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            // With until = WelcomeActivity and a splash screen first, the loop builds the splash,
            // pops its intent, builds Welcome, then stops. When until is null, it runs until an
            // activity starts nothing.
            while (intent != null && (activity == null || activity.javaClass != until)) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<out Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                // The reached activity's start is left in the queue, so a test can still read it.
                if (activity.javaClass != until) intent = shadowOf(app).nextStartedActivity
            }
            // Throws when the package has no launch intent, since the loop then never runs.
            return activity!!
        }
    }

    @Before fun reset() = TestHost.reset()

    @Test
    fun theLauncherReachesWelcomeWithItsButtons() {
        val welcome = launch(WelcomeActivity::class.java)
        for (id in intArrayOf(R.id.button_enter, R.id.button_connect, R.id.button_info))
            assertTrue(welcome.findViewById<Button>(id).isShown)
        assertEquals(View.GONE, welcome.findViewById<View>(R.id.registration_screen).visibility)
    }

    @Test
    fun aSavedPhoneAndPinGoStraightToAuthorize() {
        // A saved login is what sends Welcome on to AuthorizeActivity.
        TestHost.signIn()
        launch(WelcomeActivity::class.java)
        // launch left Welcome's own start in the queue, so the next started intent is that start.
        assertEquals(AuthorizeActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewsNotificationWithASavedLoginOpensAuthorizeOnceWithTheNews() {
        TestHost.signIn()
        val app = RuntimeEnvironment.getApplication()
        // The extra is added to the launch intent, as a news notification's tap would carry it.
        val tap = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("OPEN_NEWS", "1")
        Robolectric.buildActivity(SplashActivity::class.java, tap).setup()
        // Welcome is built from the intent the splash started, so the extra reaches it.
        Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // Empties the queue of started intents, so the single-element list below also means
        // AuthorizeActivity was not started twice.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(listOf(AuthorizeActivity::class.java.name), started.map { it.component!!.className })
        assertTrue(started[0].getBooleanExtra("EXTRA_START_NEWS", false))
    }
}
