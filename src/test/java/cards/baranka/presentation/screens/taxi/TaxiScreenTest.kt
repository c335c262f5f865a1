/*
 * Drives MainActivity under Robolectric against StandInServer to check the taxi page: the working
 * switch and what the server and location service are told, an order push from offer to finish,
 * and the sharing of fixes. Each test reaches the activity through Drive and changes state by
 * clicks, by pushes fed through BarankaFMS or by simulated fixes. It then waits with
 * TestHost.until until the server's recorded state and the screen agree. setUp wipes state that
 * outlives a test and fakes a fix and a playable offer sound. Started services and activities are
 * read off Robolectric's queues.
 */
package cards.baranka.presentation.screens.taxi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry

import backend.StandInServer

import cards.baranka.R
import cards.baranka.TestHost
import cards.baranka.data.GlobalData
import cards.baranka.data.local.AppPage
import cards.baranka.data.local.IsWorking
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.screens.Drive
import cards.baranka.presentation.screens.StartScreen
import cards.baranka.presentation.services.BarankaFMS
import cards.baranka.presentation.services.ShareCurrentLocationService

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.model.Marker
import com.google.firebase.messaging.RemoteMessage

import java.time.Duration
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** J15 online/offline, J16 an order from its push to its finish, J17 the shared location. */
@RunWith(RobolectricTestRunner::class)
class TaxiScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = TestHost.startServer()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val locations get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Every MediaPlayer made during the test, gathered by the create listener set in setUp. JUnit
     * makes a new test instance for each test, so the list starts empty and players.single()
     * checks that the offer made exactly one.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        // Kotpref keeps the preferences of the first test's application, so a driver left online or with an order
        // by an earlier test is wiped here, and by tearDown for the tests after these.
        UserInfo.clear()
        // A process-wide flag that would otherwise carry an earlier test's state; tests that need
        // the permission grant it through grantLocation.
        GlobalData.havePermissionLocation = false
        Drive.reset(signedIn = true)
        // Sticky events stay in the default bus between tests; without this the last test's read
        // of the shared Location could see a fix posted by an earlier test.
        EventBus.getDefault().removeAllStickyEvents()
        // Frames (and the 30 s offer animation) run only as the test moves the clock.
        ShadowChoreographer.setPaused(true)
        // What a phone has: a location fix, and a player that can decode the offer's sound (taken as a minute
        // long: Robolectric's player loops a shorter one over and over at one instant).
        shadowOf(locations).simulateLocation(fix(55.7558, 37.6173))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.sound}"),
            ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun tearDown() = UserInfo.clear()

    /**
     * A GPS fix at the given coordinates, stamped with the current time; bearingTo between two of
     * these gives the expected car rotation in the location test.
     */
    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    }

    /**
     * Granted before the switch is used, so the click asks for nothing; the refused-permission
     * test leaves this out to get the request.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** The taxi page's working switch, taken while the page is shown: going offline takes the page out of the activity. */
    private class WorkingSwitch(main: MainActivity) {
        // Views are found once, when the page is shown. button stays the same object after going
        // offline removes the page, which is how the first test sees it no longer shown, while
        // label looks up its text view again on every read.
        private val layout = main.findViewById<View>(R.id.taxi_is_working_switch_layout)
        val button: CompoundButton = layout.findViewById(R.id.is_working_switch)
        val label get() = layout.findViewById<TextView>(R.id.is_working_switch_text_view).text.toString()
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun shown(main: MainActivity, id: Int) = main.findViewById<View>(id).isShown

    /** The last start of the location service, as TaxiScreen asked for it. */
    private fun serviceStart(): Intent =
        generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == ShareCurrentLocationService::class.java.name }

    /**
     * Gives 0 when the intent lacks the extra. serviceStart above drains every queued service
     * start and keeps the last one for ShareCurrentLocationService. So each call sees only starts
     * made since the previous call, and it throws NoSuchElementException when there is none.
     */
    private fun status(intent: Intent) = intent.getIntExtra(ShareCurrentLocationService.workingStatus, 0)

    /** The taxi page from the drawer, switched on; the server then holds the driver online. */
    private fun online(): Pair<MainActivity, WorkingSwitch> {
        // Needs the location permission granted first; without it the click only brings the
        // permission request, as the refused-permission test shows.
        val main = Drive.main()
        Drive.menu(main, AppPage.TAXIMETER)
        val switch = WorkingSwitch(main)
        switch.button.performClick()
        TestHost.until("online") { StandInServer.driverState() == 1 && switch.label == "На линии" }
        return main to switch
    }

    /** A push as the push host hands it to BarankaFMS, which brings it to the running MainActivity. */
    private fun push(main: MainActivity, vararg data: Pair<String, String>) {
        Robolectric.setupService(BarankaFMS::class.java).onMessageReceived(RemoteMessage(mapOf(*data), null))
        // Robolectric only records started activities. So the MainActivity intent is taken off the
        // queue, dropping any entries before it, and handed to the running activity as a new
        // intent. first throws if the push started no MainActivity.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == MainActivity::class.java.name }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent)
        TestHost.idle()
    }

    /**
     * An offer at a fixed price of 520: the accept label shows 520, and the navigator opens FROM
     * (55.757,37.615) before the waiting state and TO (55.752,37.598) after it.
     */
    private fun newOrder(main: MainActivity, id: Long) = push(main, "TYPE" to "NEW_ORDER", "ID" to "$id",
        "FROM" to """{"ADDRESS":"Тверская 1","LAT":55.757,"LON":37.615}""",
        "TO" to """{"ADDRESS":"Арбат 10","LAT":55.752,"LON":37.598}""",
        "FIX_PRICE" to "520", "CLIENT_PHONE" to "79160001122", "ORDER_PRICE_TYPE" to "fix")

    private fun accept(main: MainActivity, id: Long) {
        main.findViewById<View>(R.id.active_order_accept_button).performClick()
        // The server's state 17 and the title text must agree before accept returns.
        TestHost.until("the accepted order") { StandInServer.orderState(id) == 17 && text(main, R.id.taxi_screen_title_text_view) == "В пути" }
    }

    private fun next(main: MainActivity, id: Long, state: Int, done: () -> Boolean) {
        // Each press moves the order one state on; the order test runs it through 17, then 7, 8
        // and 5.
        main.findViewById<View>(R.id.active_order_next_status_button).performClick()
        TestHost.until("order state $state") { StandInServer.orderState(id) == state && done() }
    }

    /**
     * Each call takes one entry off the page's started-activity queue, such as the dial or map
     * intent.
     */
    private fun started(main: MainActivity) = shadowOf(main).nextStartedActivity

    /** The rotation of the car marker on the taxi page's map. */
    private fun carRotation(main: MainActivity): Float {
        // A property declared by lazy keeps its Lazy in a field named with the $delegate suffix,
        // and reading value makes the screen if it does not yet exist. Renaming that property or
        // taxiMarker breaks this only at run time.
        val screen = (MainActivity::class.java.getDeclaredField("taxiScreen\$delegate").apply { isAccessible = true }.get(main) as Lazy<*>).value
        return (TaxiScreen::class.java.getDeclaredField("taxiMarker").apply { isAccessible = true }.get(screen) as Marker).rotation
    }

    @Test
    fun theDashboardSwitchTakesTheDriverOnlineOnTheTaxiPageWhoseSwitchTakesHimOfflineAgain() {
        grantLocation()
        val main = Drive.main()
        // The activity opens on StartScreen, which holds the dashboard's orders switch clicked
        // next.
        assertTrue(main.supportFragmentManager.fragments.any { it is StartScreen && it.isResumed })
        main.findViewById<CompoundButton>(R.id.ordersSwitch).performClick()
        TestHost.until("the taxi page") { main.findViewById<View>(R.id.taxi_screen_map_view)?.isShown == true }
        val switch = WorkingSwitch(main)
        TestHost.until("online") { StandInServer.driverState() == 1 && switch.label == "На линии" }
        assertTrue(switch.button.isChecked)
        // Going online also started the location service with the online status id.
        assertEquals(IsWorking.ONLINE.apiStateId, status(serviceStart()))

        // With the server failing the request the driver stays online: so say the switch and the app's flag.
        StandInServer.trouble("updateBDriverState", 503)
        switch.button.performClick()
        TestHost.until("the switch back on") { switch.button.isChecked }
        assertEquals("На линии", switch.label)
        assertEquals(IsWorking.ONLINE, UserInfo.isWorking)
        // Code 0 lifts the failure, so the next request succeeds.
        StandInServer.trouble("updateBDriverState", 0)

        switch.button.performClick()
        TestHost.until("offline") { StandInServer.driverState() == 3 && switch.label == "Не на линии" }
        TestHost.idle()
        // The newest service start is now the offline one; the online start was drained by the
        // check above.
        assertEquals(IsWorking.OFFLINE.apiStateId, status(serviceStart()))
        // Back to the page the driver came from, whose switch is off too.
        TestHost.until("the page the driver came from") { !switch.button.isShown }
        TestHost.until("the dashboard's switch off") { !main.findViewById<CompoundButton>(R.id.ordersSwitch).isChecked }
    }

    @Test
    fun withoutPlayServicesTheSwitchTakesTheDriverOnlineOnThePhonesLastFix() {
        grantLocation()
        // A static flag, so finally puts it back even when online() fails; otherwise later tests
        // in the same process would run without the connection.
        GoogleApiClient.connectionFails = true
        try {
            online()
        } finally {
            GoogleApiClient.connectionFails = false
        }
    }

    @Test
    fun aRefusedLocationPermissionResetsTheSwitchWithADialogAndTellsTheServerNothing() {
        val main = Drive.main()
        Drive.menu(main, AppPage.TAXIMETER)
        val switch = WorkingSwitch(main)
        switch.button.performClick()
        // No permission was granted here, so the click requests it. Robolectric does not answer
        // requests, so the denial is passed to onRequestPermissionsResult by hand.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestHost.idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Нужен доступ к геолокации", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(switch.button.isChecked)
        assertEquals("Не на линии", switch.label)
        // null: the server never recorded a state for the driver.
        assertNull(StandInServer.driverState())
    }

    @Test
    fun anOrderPushIsAcceptedCalledNavigatedAndDrivenThroughWaitingAndWithClientToTheFinishWithTheServersPrice() {
        grantLocation()
        val (main) = online()
        newOrder(main, 1002)
        assertEquals("ПРИНЯТЬ ЗА 520₽", text(main, R.id.active_order_accept_text_view))
        assertTrue(shown(main, R.id.active_order_accept_button))
        // The offer sound loops until the order is accepted or dropped.
        assertTrue(players.single().isLooping && players.single().isPlaying)

        accept(main, 1002)
        // END is the state after release, so accepting both stops and frees the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertFalse(shown(main, R.id.active_order_accept_button))
        main.findViewById<View>(R.id.taxi_screen_first_button_holder_layout).performClick()
        // The first button dials CLIENT_PHONE from the push; the navigator then opens the pickup
        // point while the order is on its way.
        started(main).let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:79160001122", it.dataString) }
        main.findViewById<View>(R.id.active_order_navigator_button).performClick()
        assertEquals("geo:55.757,37.615", started(main).dataString)

        next(main, 1002, 7) { text(main, R.id.taxi_screen_title_text_view) == "Ожидает" }
        main.findViewById<View>(R.id.active_order_navigator_button).performClick()
        assertEquals("geo:55.752,37.598", started(main).dataString)
        next(main, 1002, 8) { text(main, R.id.taxi_screen_title_text_view) == "C клиентом" }
        // With the client aboard there is no one to call.
        assertFalse(shown(main, R.id.taxi_screen_first_button_holder_layout))
        // State 5 ends the order: the finish panel appears and UserInfo no longer holds the active
        // order.
        next(main, 1002, 5) { shown(main, R.id.taxi_finish_order_price_text) }

        // The price and payment type are the server's answer to the finish (order 1002: 520, cash).
        assertEquals("520 ₽", text(main, R.id.taxi_finish_order_price_text))
        assertEquals("Оплата наличными! Не забудьте взять деньги у пассажира", text(main, R.id.taxi_finish_order_payment_type_text))
        assertNull(UserInfo.activerOrder)
        // Closing the finish panel brings the working switch back.
        main.findViewById<View>(R.id.taxi_finish_order_button).performClick()
        assertFalse(shown(main, R.id.taxi_finish_order_price_text))
        assertTrue(shown(main, R.id.taxi_is_working_switch_layout))
    }

    @Test
    fun anOfferNotAcceptedIn30SecondsGoesAwayWithoutAWordToTheServer() {
        grantLocation()
        val main = Drive.main()
        Drive.menu(main, AppPage.TAXIMETER)
        newOrder(main, 1001)
        // Frames are paused, so the offer's 30 s pass only with the clock: after 29 s the offer is
        // still shown, and 2 s more, 31 in all, is past the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(shown(main, R.id.active_order_accept_button))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shown(main, R.id.taxi_screen_active_order_layout))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(shown(main, R.id.taxi_is_working_switch_layout))
        // The order was never accepted, so the server holds no state for 1001.
        assertNull(StandInServer.orderState(1001))
    }

    @Test
    fun aRejectPushBeforeAcceptAndACancelPushAfterItEndTheOrderWithAToastWhileTheDriverCannotRejectAnAcceptedOne() {
        grantLocation()
        val main = Drive.main()
        Drive.menu(main, AppPage.TAXIMETER)
        newOrder(main, 1001)
        // A reject before accepting ends the offer on the phone alone; the server still has
        // nothing for 1001.
        push(main, "TYPE" to "NEW_ORDER_REJECT", "ID" to "1001")
        assertEquals("Заказ отменён", ShadowToast.getTextOfLatestToast())
        assertFalse(shown(main, R.id.taxi_screen_active_order_layout))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertNull(StandInServer.orderState(1001))

        newOrder(main, 1002)
        accept(main, 1002)
        // The second button is the refusal; once the order is accepted it only shows a toast, and
        // the server keeps 17.
        main.findViewById<View>(R.id.taxi_screen_second_button_holder_Layout).performClick()
        assertEquals("Нельзя отказаться от принятого заказа", ShadowToast.getTextOfLatestToast())
        assertEquals(17, StandInServer.orderState(1002))

        // A cancel after accepting ends the order and clears UserInfo.activerOrder.
        push(main, "TYPE" to "CANCELED", "ID" to "1002")
        assertEquals("Заказ отменён", ShadowToast.getTextOfLatestToast())
        assertFalse(shown(main, R.id.taxi_screen_active_order_layout))
        assertTrue(shown(main, R.id.taxi_is_working_switch_layout))
        assertNull(UserInfo.activerOrder)
    }

    @Test
    fun theDashboardSendsOneFixAndTheLocationServiceTheLatestFixAtTheOnlinePeriodUntilTheDriverGoesOffline() {
        grantLocation()
        val (main, switch) = online()
        // Built with the intent TaxiScreen last started, the online one, as start id 1.
        val service = Robolectric.buildService(ShareCurrentLocationService::class.java, serviceStart()).create().startCommand(0, 1)
        // The dashboard, given the location permission, sends the next fix once.
        shadowOf(locations).simulateLocation(fix(55.7601, 37.6189))
        TestHost.until("the dashboard's fix") { StandInServer.gps()?.toList() == listOf(55.7601, 37.6189) }

        // The service sends the latest fix at the next tick of the online period.
        shadowOf(locations).simulateLocation(fix(59.9386, 30.3141))
        // The period comes from resources as a TimeUnit name and a count, so 10 with SECONDS gives
        // 10 000 ms. The wait below allows that plus 5 s of wall-clock time.
        val period = TimeUnit.valueOf(app.getString(R.string.current_location_time_unit))
            .toMillis(app.resources.getInteger(R.integer.current_location_online).toLong())
        val deadline = System.currentTimeMillis() + period + 5000
        // Each pass runs queued work. The loop ends on the new fix or at the deadline, and the
        // assert after it reports a miss.
        while (StandInServer.gps()?.toList() != listOf(59.9386, 30.3141) && System.currentTimeMillis() < deadline) TestHost.idle()
        assertEquals(listOf(59.9386, 30.3141), StandInServer.gps()!!.toList())
        // The car on the taxi page turned with its way between the last two fixes: the screen sets 360 minus the bearing.
        assertEquals((360 - fix(55.7601, 37.6189).bearingTo(fix(59.9386, 30.3141))) % 360, carRotation(main), 1f)

        switch.button.performClick()
        TestHost.until("offline") { StandInServer.driverState() == 3 && switch.label == "Не на линии" }
        // The offline start made by the switch arrives as start id 2. The service must stop itself
        // and, once destroyed, leave no location listener registered.
        service.withIntent(serviceStart()).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
    }

    @Test
    fun theServiceStartedWithLocationOffAsksForFixesAtTheNextStatusAndRoundsEachToFourDecimals() {
        val online = Intent(app, ShareCurrentLocationService::class.java)
            .putExtra(ShareCurrentLocationService.workingStatus, IsWorking.ONLINE.apiStateId)
        grantLocation()
        // Location is off at the first start and on again at the second, so the fixes come from
        // the request made at the second status.
        shadowOf(locations).setLocationEnabled(false)
        val service = Robolectric.buildService(ShareCurrentLocationService::class.java, online).create().startCommand(0, 1)
        shadowOf(locations).setLocationEnabled(true)
        service.withIntent(online).startCommand(0, 2)
        shadowOf(locations).simulateLocation(fix(-33.868871, 151.209276))
        TestHost.idle()
        service.destroy()
        // What the taxi page's car marker gets, and the next send.
        val shared = EventBus.getDefault().getStickyEvent(Location::class.java)
        // -33.868871 rounds to -33.8689 and 151.209276 to 151.2093; a delta of 0.0 demands exactly
        // these values.
        assertEquals(-33.8689, shared.latitude, 0.0)
        assertEquals(151.2093, shared.longitude, 0.0)
    }
}
