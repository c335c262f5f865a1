/*
 * Robolectric tests of JumperActivity and of the services widget on MainActivity's dashboard. Each
 * test starts from TestHost.reset and signIn, then clears JumperDataHolder's singleton and
 * TaxiSwitcherService's running flag by reflection. install registers a launchable package,
 * accessibilityService enables and starts the service, and StandInServer.allowJumper lets the
 * payment check pass. Rows are read from the RecyclerViews' attached children, so the assertions
 * need the lists laid out.
 */
package cards.baranka.jumper

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import backend.StandInServer

import cards.baranka.DrawerPages.drawerPage
import cards.baranka.DrawerPages.main
import cards.baranka.TestHost.idle
import cards.baranka.TestHost.waitFor
import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.jumper.service.TaxiSwitcherService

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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class JumperTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = TestHost.startServer()

        /**
         * The row status texts compared below: ON for an installed, checked app, READY once its
         * checkbox is cleared, and MISSING for an app that is not installed.
         */
        const val READY = "Готов"
        const val ON = "На линии"
        const val MISSING = "Не установлен"
    }

    /**
     * The Robolectric application, whose package manager and secure settings the helpers change.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestHost.reset()
        TestHost.signIn()
        // A new process: the holder reads the installed apps again, the accessibility service is not running.
        JumperDataHolder::class.java.getDeclaredField("instanceJumperDataHolder").apply { isAccessible = true }.set(null, null)
        // Set to false, the service counts as not running until a test creates it with
        // Robolectric.setupService.
        TaxiSwitcherService::class.java.getDeclaredField("isRunning").apply { isAccessible = true }.set(null, false)
    }

    @Test
    fun jumperPageListsTheInstalledAppsTogglesOneGoesOnlineAndTheDashboardFollows() {
        // Two of the three known services installed, giving ON, ON, MISSING.
        install(JumperDataHolder.keyYandex)
        install(JumperDataHolder.keyGett)
        accessibilityService()
        StandInServer.allowJumper(true)
        val main = main()
        // The dashboard must show all three rows before the page opens, so the resume below has
        // something to follow.
        waitFor("dashboard widget") { rows(main.get(), R.id.recyclerViewServices, 3) }
        // The page is built from the very intent the drawer entry started.
        val jumper = Robolectric.buildActivity(JumperActivity::class.java,
            drawerPage(main.get(), "Переключатель", JumperActivity::class.java)).setup().get()
        // MainActivity is paused while the page is in front; the resume at the end checks that the
        // widget picks up changes made meanwhile.
        main.pause()
        val switch = jumper.findViewById<SwitchCompat>(R.id.switchOnline)
        // The switch is enabled only once the server's payment check, allowed above, has answered.
        waitFor("payment allowed") { switch.takeIf { it.isEnabled } }
        assertEquals(listOf(ON, ON, MISSING), statuses(jumper, R.id.listServices))

        // Clearing row 1's checkbox turns it READY and leaves it out of going online.
        checkbox(jumper, R.id.listServices, 1).performClick()
        idle()
        assertEquals(listOf(ON, READY, MISSING), statuses(jumper, R.id.listServices))
        switch.performClick()
        idle()
        assertTrue(switch.isChecked)
        assertEquals("На линии", jumper.findViewById<TextView>(R.id.onlineSwitchStatus).text.toString())
        // Checkboxes are locked while online.
        assertFalse(checkbox(jumper, R.id.listServices, 0).isEnabled)
        val holder = JumperDataHolder.instance
        assertTrue(holder.isOnline)
        // The cleared row is stored as DISABLED in the holder that page and dashboard share.
        assertEquals(JumperTaxiModel.TaxiStatus.DISABLED, holder.allData[1].taxiStatus)

        // Back on the dashboard, the widget shows the same statuses and locked checkboxes from the
        // shared holder.
        main.resume()
        idle()
        assertEquals(listOf(ON, READY, MISSING), statuses(main.get(), R.id.recyclerViewServices))
        assertFalse(checkbox(main.get(), R.id.recyclerViewServices, 0).isEnabled)
    }

    @Test
    fun whileThePaymentIsRefusedTheNoPaymentStateShowsAndStaysAndTakesTheDriverOffTheLine() {
        install(JumperDataHolder.keyGett)
        accessibilityService()
        // The driver starts online without allowJumper, so the server refuses the payment.
        JumperDataHolder.getInstance(app).goOnline(true)
        val controller = Robolectric.buildActivity(JumperActivity::class.java).setup()
        val jumper = controller.get()
        // The visible warning button marks the no-payment state; the refusal also ends the online
        // state set above.
        val warning = waitFor("no-payment state") { jumper.findViewById<ImageButton>(R.id.btnWarning).takeIf { it.isShown } }
        assertFalse(JumperDataHolder.instance.isOnline)
        assertFalse(jumper.findViewById<SwitchCompat>(R.id.switchOnline).isEnabled)
        assertEquals("Выйти на линию", jumper.findViewById<TextView>(R.id.onlineSwitchStatus).text.toString())

        // A pause and resume runs the page's checks again; the warning and the disabled switch
        // must survive them.
        controller.pause().resume()
        idle()
        assertTrue(warning.isShown)
        assertFalse(jumper.findViewById<SwitchCompat>(R.id.switchOnline).isEnabled)
    }

    @Test
    fun withNoAppInstalledTheRowsSaySoAndGoingOnlineWithNoServiceCheckedIsRefused() {
        // No install calls, so all three rows are MISSING and their checkboxes disabled.
        accessibilityService()
        StandInServer.allowJumper(true)
        val jumper = Robolectric.buildActivity(JumperActivity::class.java).setup().get()
        val switch = waitFor("payment allowed") { jumper.findViewById<SwitchCompat>(R.id.switchOnline).takeIf { it.isEnabled } }
        assertEquals(listOf(MISSING, MISSING, MISSING), statuses(jumper, R.id.listServices))
        assertFalse(checkbox(jumper, R.id.listServices, 1).isEnabled)

        // With nothing checked, going online shows the no-services dialog and the switch stays
        // off.
        switch.performClick()
        idle()
        assertEquals(app.getString(R.string.error_no_services_enabled),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(switch.isChecked)
        assertFalse(JumperDataHolder.instance.isOnline)
    }

    @Test
    fun aStoredStatusThisVersionDoesNotKnowIsSavedAsNotSupported() {
        // Creates the holder first, so the stored status is written into the same jumper
        // preferences it uses.
        JumperDataHolder.getInstance(app)
        // commit() writes synchronously, so the status is on disk before the next holder reads it.
        // The status name PAUSED is one the holder does not recognise.
        app.getSharedPreferences("jumper", 0).edit().putString(JumperDataHolder.keyGett,
            "{\"appPackage\":\"${JumperDataHolder.keyGett}\",\"taxiName\":\"Gett\",\"taxiStatus\":\"PAUSED\"}").commit()
        // A new holder must read the stored JSON rather than keep the one in memory.
        JumperDataHolder::class.java.getDeclaredField("instanceJumperDataHolder").apply { isAccessible = true }.set(null, null)
        accessibilityService()
        val jumper = Robolectric.buildActivity(JumperActivity::class.java).setup().get()
        waitFor("rows") { rows(jumper, R.id.listServices, 3) }
        // Gett is not installed here, yet its row shows the not-supported text rather than
        // MISSING, so the stored unknown status decides the row.
        assertEquals(listOf(MISSING, "Не поддерживается", MISSING), statuses(jumper, R.id.listServices))
    }

    @Test
    fun withoutTheAccessibilityServiceItsPanelAsksForItAndOnlineWaitsForTheServiceToRun() {
        install(JumperDataHolder.keyGett)
        StandInServer.allowJumper(true)
        val jumper = Robolectric.buildActivity(JumperActivity::class.java).setup().get()
        val switch = waitFor("payment allowed") { jumper.findViewById<SwitchCompat>(R.id.switchOnline).takeIf { it.isEnabled } }
        // Without the service the switch is hidden and the permissions panel is shown instead.
        assertFalse(switch.isShown)
        jumper.findViewById<View>(R.id.permissionsButton).performClick()
        // The panel's button opens the accessibility settings for a result.
        val settings = shadowOf(jumper).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.action)

        // Enabled in the settings, but the system has not started it yet.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, TaxiSwitcherService::class.java).flattenToString())
        // The result makes the page read the enabled setting again and show the switch.
        shadowOf(jumper).receiveResult(settings.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(switch.isShown)
        switch.performClick()
        idle()
        // Enabled but not yet started, the service cannot take the driver online, and the restart
        // message explains why.
        assertEquals(app.getString(R.string.error_service_not_connected_restart_app),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(JumperDataHolder.instance.isOnline)

        // Once the system has created the service, the same click goes online.
        Robolectric.setupService(TaxiSwitcherService::class.java)
        switch.performClick()
        idle()
        assertTrue(JumperDataHolder.instance.isOnline)
    }

    // ---- helpers

    /** Another taxi app on the phone: a package with a launcher activity. */
    private fun install(pkg: String) {
        // Gives the package a MAIN/LAUNCHER activity like a real app's, so queries for launcher
        // intents find it.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The jumper's accessibility service enabled in the settings and started by the system. */
    private fun accessibilityService() {
        // Both steps are needed: the setting marks the service enabled, and setupService creates
        // it so it counts as running.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, TaxiSwitcherService::class.java).flattenToString())
        Robolectric.setupService(TaxiSwitcherService::class.java)
    }

    /**
     * Null until the list has exactly count children, so waitFor can poll it.
     */
    private fun rows(activity: Activity, list: Int, count: Int): RecyclerView? =
        activity.findViewById<RecyclerView>(list)?.takeIf { it.childCount == count }

    private fun statuses(activity: Activity, list: Int): List<String> {
        val rows = activity.findViewById<RecyclerView>(list)
        // Only attached children are read; a row scrolled out of view would be missing from the
        // list.
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.taxiStatus).text.toString() }
    }

    /**
     * Row numbers are child positions, which equal adapter positions only while the list has not
     * scrolled.
     */
    private fun checkbox(activity: Activity, list: Int, row: Int): View =
        activity.findViewById<RecyclerView>(list).getChildAt(row).findViewById(R.id.enabledCb)
}
