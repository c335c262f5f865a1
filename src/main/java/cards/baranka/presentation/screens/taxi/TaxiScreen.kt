/*
 * Drives the taxi driver's map screen: it inflates the layout, hosts a Google map with the car and
 * route markers, and switches the bottom controls between the working switch and the order
 * actions. Order events arrive through EventBus subscribers and through the active-order
 * sub-screen's state listener. Requests go to TaxiViewModel, whose channel is observed by
 * TaxiStateObserver, and a fullscreen progress view covers the screen while a request is pending.
 * The current order is kept in the order field and copied to UserInfo.activerOrder by
 * setCurrentOrder. The working status is kept in currentIsWorking and pushed to
 * ShareCurrentLocationService. init must run before the other methods because it assigns the
 * lateinit views, and the map is usable only after onMapReady.
 */
package cards.baranka.presentation.screens.taxi

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import cards.baranka.R
import cards.baranka.data.GlobalData
import cards.baranka.data.local.IsWorking
import cards.baranka.data.local.OrderState
import cards.baranka.data.local.UserInfo
import cards.baranka.presentation.activities.MainActivity
import cards.baranka.presentation.custom_views.FullscreenProgressView
import cards.baranka.presentation.services.ShareCurrentLocationService
import cards.baranka.presentation.utils.AppState

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.get

/**
 * Uses the MainActivity both as the CurrentLocationBehavior argument and as the host for layout
 * inflation, fragment switching and the navigation drawer.
 */
class TaxiScreen(private val activity: MainActivity) : CurrentLocationBehavior(activity) {

    private val context = activity

    /**
     * Obtained from Koin in init.
     */
    internal lateinit var taxiViewModel: TaxiViewModel

    internal lateinit var screen: FrameLayout
    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var headerLinearLayout: LinearLayout
    private lateinit var menuImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var firstButtonHolderLayout: LinearLayout
    private lateinit var secondButtonHolderLayout: LinearLayout
    private lateinit var taxiPhoneClientLayout: LinearLayout

    //is Working    
    private lateinit var isWorkingSwitchLayout: LinearLayout
    private lateinit var isWorkingSwitchTextView: TextView
    private lateinit var isWorkingSwitch: Switch
    /**
     * Kept in a field so that setIsWorkingWithoutListener and defaultUi can detach and reattach
     * the same instance.
     */
    private lateinit var isWorkingSwitchListener: CompoundButton.OnCheckedChangeListener

    private lateinit var taxiCancelOrderLayout: LinearLayout
    private lateinit var taxiCancelTextView: TextView

    //map
    internal lateinit var plusZoomButton: ImageButton
    internal lateinit var minusZoomButton: ImageButton
    internal lateinit var myLocationButton: ImageButton
    private var mapView: MapView? = null

    /**
     * Null until onMapReady; map calls made earlier are skipped through safe calls, except in
     * cameraZoomUpdate.
     */
    internal var googleMap: GoogleMap? = null
    private var fromMarker: Marker? = null
    private var toMarker: Marker? = null

    //cars
    private var taxiMarker: Marker? = null
    /**
     * The last fix that was drawn, used both to skip repeated fixes and as the start point of the
     * car marker's heading.
     */
    private var previousLocation: Location? = null

    private lateinit var activeOrderScreen: TaxiActiveOrderScreen
    internal lateinit var finishOrderScreen: TaxiFinishOrderScreen

    private var parentViewGroup: ViewGroup? = null

    var firstTimeVisible = true

    /**
     * Backing field for currentOrder; onNewOrder writes it directly and bypasses setCurrentOrder.
     */
    private var order: Order? = null

    /** Setting it applies the order to the whole screen through setCurrentOrder. */
    internal var currentOrder: Order?
        get() = order
        set(value) = setCurrentOrder(value)

    private var currentIsWorking: IsWorking? = null

    /**
     * Reading returns the last applied status. Assigning goes to setIsWorking, and assigning null
     * throws NullPointerException because of the non-null assertion.
     */
    internal var isWorking: IsWorking?
        get() = currentIsWorking
        set(value) = setIsWorking(value!!)

    private var fullscreenProgressView: FullscreenProgressView? = null

    /**
     * The state last requested through the active-order sub-screen, so that handleErrorUpdate can
     * choose the message for a failed request; it goes back to NONE after an error or after a
     * local clear.
     */
    private var targetOrderState: OrderState = OrderState.NONE

    fun init(parentViewGroup: ViewGroup) {
        this.parentViewGroup = parentViewGroup
        this.screen = context.layoutInflater.inflate(R.layout.taxi_screen, parentViewGroup, false) as FrameLayout
        this.mapView = screen.findViewById(R.id.taxi_screen_map_view)
        this.constraintLayout = screen.findViewById(R.id.taxi_screen_constraint_layout)
        this.headerLinearLayout = screen.findViewById(R.id.taxi_screen_header_layout)
        this.menuImageView = screen.findViewById(R.id.taxi_screen_menu)
        this.titleTextView = screen.findViewById(R.id.taxi_screen_title_text_view)
        this.firstButtonHolderLayout = screen.findViewById(R.id.taxi_screen_first_button_holder_layout)
        this.secondButtonHolderLayout = screen.findViewById(R.id.taxi_screen_second_button_holder_Layout)
        this.taxiViewModel = context.get()
        this.isWorkingSwitchLayout = screen.findViewById(R.id.taxi_is_working_switch_layout)
        this.isWorkingSwitchTextView = isWorkingSwitchLayout.findViewById(R.id.is_working_switch_text_view)
        this.isWorkingSwitch = isWorkingSwitchLayout.findViewById(R.id.is_working_switch)
        // Fires only on changes that happen while it is attached; programmatic changes go through
        // setIsWorkingWithoutListener, which detaches it first.
        this.isWorkingSwitchListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            when (isChecked) {
                true -> startWorking()
                else -> stopWorking()
            }
        }
        this.taxiCancelOrderLayout = screen.findViewById(R.id.taxi_cancel_order_layout)
        this.taxiCancelTextView = screen.findViewById(R.id.taxi_cancel_text_view)
        this.taxiPhoneClientLayout = screen.findViewById(R.id.taxi_call_client_layout)
        this.plusZoomButton = screen.findViewById(R.id.taxi_screen_plus_button)
        this.minusZoomButton = screen.findViewById(R.id.taxi_screen_minus_button)
        this.myLocationButton = screen.findViewById(R.id.taxi_screen_my_location_button)
        this.activeOrderScreen = TaxiActiveOrderScreen(screen.findViewById(R.id.taxi_screen_active_order_layout))
        this.finishOrderScreen = TaxiFinishOrderScreen(screen.findViewById(R.id.taxi_finish_order))

        // The MapView is driven by hand: onCreate with no saved state and onResume straight away,
        // with later lifecycle calls forwarded by this class. getMapAsync hands the map to
        // InitMapReadyCallback.
        mapView!!.apply {
            onCreate(null)
            onResume()

            getMapAsync(InitMapReadyCallback())
        }

        menuImageView.setOnClickListener {
            (activity as? MainActivity)?.openNavDrawer()
        }

        taxiViewModel.channel.observe(activity, TaxiStateObserver(this))

        // Each requested state is recorded in targetOrderState before it is handled.
        activeOrderScreen.onUpdateOrderStateListener = { state ->
            targetOrderState = state
            when (state) {
                // NONE and CANCEL_ACCEPT are settled locally with no request: the target returns
                // to NONE and the order is cleared.
                OrderState.NONE,
                OrderState.CANCEL_ACCEPT -> {
                    targetOrderState = OrderState.NONE
                    setCurrentOrder(null)
                }
                // These states need the server, so the progress view is shown and the view model
                // is asked to move the order; currentOrder must be non-null here or the assertion
                // throws.
                OrderState.ACCEPT_ORDER,
                OrderState.WAITING_CLIENT,
                OrderState.WITH_CLIENT,
                OrderState.CANCELLED_BY_DRIVER -> {
                    showLoading()
                    taxiViewModel.updateOrder(currentOrder!!, state)
                }
                // Finishing uses its own view model call rather than updateOrder.
                OrderState.FINISHED -> {
                    showLoading()
                    taxiViewModel.finishOrder(currentOrder!!)
                }
                else -> {}
            }
        }

        // An order stored in UserInfo is restored when the screen is built: its markers are drawn
        // and it is handed to the sub-screen before it is applied.
        val activeOrder = UserInfo.activerOrder
        if (activeOrder == null) {
            defaultUi()
        } else {
            fromMarker = googleMap?.addMarker(activeOrder.fromAddress.location.createFromMarkerOptions())
            toMarker = googleMap?.addMarker(activeOrder.toAddress.location.createToMarkerOptions())
            activeOrderScreen.initOrder(activeOrder)
            setCurrentOrder(activeOrder)
        }

        // Added as the last child, so the FrameLayout draws it above the rest of the screen.
        fullscreenProgressView = FullscreenProgressView(context).apply {
            visibility = View.GONE
            screen.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        Log.d(TAG, "is working - ${UserInfo.isWorking}")
        // Any stored status other than OFFLINE reruns the whole start flow, including the
        // permission request.
        if (UserInfo.isWorking != IsWorking.OFFLINE) {
            startWorking()
        }
    }

    /**
     * Delivered on the main thread. An incoming offer is stored without setCurrentOrder, so
     * UserInfo and the title stay unchanged until the driver acts; the call button is hidden and
     * the cancel button declines the offer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewOrder(order: Order) {
        Log.d(TAG, "new order: $order")

        this.order = order

        hidePhone()
        showFullCancel()

        fromMarker = googleMap?.addMarker(order.fromAddress.location.createFromMarkerOptions())
        toMarker = googleMap?.addMarker(order.toAddress.location.createToMarkerOptions())

        // Captures this offer's number; showPhone later replaces the listener with one that reads
        // currentOrder.
        firstButtonHolderLayout.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${order.clientNumber}")
            context.startActivity(intent)
        }

        activeOrderScreen.newOrder(order)
    }

    /**
     * Sticky, so EventBus also delivers the last posted RejectOrder when this object registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onRejectOrder(order: RejectOrder) {
        shortToast(screen.resources.getString(R.string.taxi_order_canclled))
        setCurrentOrder(null)
    }

    /**
     * Handled exactly like a rejection: a toast, then the order is cleared.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onCancelByUserOrder(order: ClientCancelOrder) {
        shortToast(screen.resources.getString(R.string.taxi_order_canclled))
        setCurrentOrder(null)
    }

    /**
     * Example: a fix equal to the previous one in both latitude and longitude returns early. On
     * the first fix previousLocation is null, both flags are false, and the fix is always drawn.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateLocation(loc: Location) {
        val noLatChanged = previousLocation?.let {
            it.latitude == loc.latitude
        } ?: false
        val noLonChanged = previousLocation?.let {
            it.longitude == loc.longitude
        } ?: false
        if (noLatChanged && noLonChanged) {
            return
        }

        googleMap?.cameraAnimateTo(loc.latitude, loc.longitude)

        // The car marker is created once and moved on every later fix.
        if (taxiMarker == null) {
            taxiMarker = googleMap?.addMarker(loc.createTaxiMarkerOptions())
        }
        taxiMarker?.position = LatLng(loc.latitude, loc.longitude)
        // A heading needs two points, so the first fix sets no rotation.
        previousLocation?.let {
            val newAngle = angleFromCoordinate(it.latitude, it.longitude, loc.latitude, loc.longitude)
            taxiMarker?.rotation = newAngle.toFloat()
        }
        previousLocation = loc
    }

    /**
     * Initial great-circle bearing from the first point to the second, normalized to 0..360 and
     * then mirrored as 360 minus it. Example: lat1 = lat2 = 0 with long2 > long1 gives y =
     * sin(dLon), x = 0, atan2 = 90 degrees and a result of 270; moving due north gives atan2 = 0
     * and a result of 360.
     */
    private fun angleFromCoordinate(lat1: Double, long1: Double, lat2: Double,
                                    long2: Double): Double {

        // The trigonometry works in radians; the coordinates come in degrees.
        val dLon = Math.toRadians(long2 - long1)
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)

        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - (sin(phi1) * cos(phi2) * cos(dLon))

        val brng = atan2(y, x)

        var bearing = Math.toDegrees(brng)
        bearing = (bearing + 360) % 360
        bearing = 360 - bearing

        return bearing
    }

    /**
     * Statuses other than ONLINE and OFFLINE are ignored.
     */
    fun switchWorking(isWorking: IsWorking) {
        when (isWorking) {
            IsWorking.ONLINE -> startWorking()
            IsWorking.OFFLINE -> stopWorking()
            else -> {}
        }
    }

    private fun startWorking() {
        // The taxi fragment is shown before the permission flow starts, so any dialog appears over
        // this screen.
        activity.setFragment(AppState.Taxi)
        showLoading()
        // On denial, loading is hidden and the switch is reset to OFFLINE without its listener, so
        // no stopWorking request is sent. On grant, StartWorkingGpsRequest asks for GPS and then
        // starts working.
        requestGeolocationPermission(StartWorkingGpsRequest(this)) {
            hideLoading()
            setIsWorkingWithoutListener(IsWorking.OFFLINE)
            val builder = AlertDialog.Builder(screen.context)
            builder.setMessage(builder.context.getString(R.string.taxi_error_gps_permission))
            builder.setPositiveButton("OK", StartWorkingErrorOk)
            builder.show()
        }
    }

    private fun stopWorking() {
        // The progress view stays up until hideLoading is called.
        showLoading()
        taxiViewModel.stopWorking()
    }

    private fun showLoading() {
        fullscreenProgressView?.setVisibility(View.VISIBLE)
    }

    internal fun hideLoading() {
        fullscreenProgressView?.setVisibility(View.GONE)
    }

    /**
     * Applies an order, or null, to the title, the stored order, UserInfo, the button row and the
     * sub-screen.
     */
    private fun setCurrentOrder(order: Order?) {

        // Example: an ACCEPT_ORDER order recurses once as a copy in TO_CLIENT, so ACCEPT_ORDER
        // itself is never stored.
        if (order?.state == OrderState.ACCEPT_ORDER) {
            //change to TO_CLIENT order state
            setCurrentOrder(order.copy(state = OrderState.TO_CLIENT))
            return
        }

        // Only these three states have a title; null and every other state clear it.
        val title = when (order?.state) {
            OrderState.TO_CLIENT -> "\u0412 \u043f\u0443\u0442\u0438"
            OrderState.WAITING_CLIENT -> "\u041e\u0436\u0438\u0434\u0430\u0435\u0442"
            OrderState.WITH_CLIENT -> "C \u043a\u043b\u0438\u0435\u043d\u0442\u043e\u043c"
            else -> ""
        }
        titleTextView.text = title

        this.order = order
        UserInfo.activerOrder = order

        // An active state shows the call button and a cancel button that only warns; any other
        // state, or null, restores the working switch layout.
        if (order != null && order.state?.active == true) {
            showPhone()
            showShortCancel()
        } else {
            defaultUi()
        }

        // With the client aboard, the call button that showPhone revealed is hidden again.
        if (order?.state == OrderState.WITH_CLIENT) {
            hidePhone()
        }

        activeOrderScreen.currentOrder = order
        // A null order reaches the sub-screen as NONE.
        activeOrderScreen.updateOrderState(order?.state ?: OrderState.NONE, false)
    }

    /**
     * Chooses the toast for a failed update from the state that was requested, then clears the
     * target so a later error is not matched to it.
     */
    internal fun handleErrorUpdate() {
        when (targetOrderState) {
            OrderState.ACCEPT_ORDER, OrderState.TO_CLIENT -> {
                shortToast(screen.resources.getString(R.string.text_error_accept_new_order))
            }
            OrderState.WAITING_CLIENT,
            OrderState.WITH_CLIENT,
            OrderState.FINISHED,
            OrderState.CANCELLED_BY_DRIVER -> {
                shortToast(screen.resources.getString(R.string.text_error_change_order_status))
            }
            else -> {}
        }
        targetOrderState = OrderState.NONE
    }

    private fun shortToast(msg: String) {
        Toast.makeText(screen.context, msg, Toast.LENGTH_LONG).show()
    }

    private fun setIsWorking(isWorking: IsWorking) {
        // Repeating the same status is ignored, so the location service is not restarted and the
        // fragment is not switched again. Only the switch is set back to it: a request that failed
        // leaves the status as it was and the switch as the driver flipped it.
        if (currentIsWorking == isWorking) {
            setIsWorkingWithoutListener(isWorking)
            return
        }
        // Stored before the switch is updated so that the early return above catches the next
        // identical status.
        currentIsWorking = isWorking
        setIsWorkingWithoutListener(isWorking)
        isWorkingSwitchTextView.text = screen.resources.getString(isWorking.stringId)

        // On each change the status goes to ShareCurrentLocationService as its apiStateId extra;
        // starting a service that is already running delivers the new intent to it.
        val locationIntent = Intent(screen.context, ShareCurrentLocationService::class.java)
        locationIntent.putExtra("card.baranka.working_status", isWorking.apiStateId)
        screen.context.startService(locationIntent)

        // ONLINE shows the taxi fragment and centres the camera, and OFFLINE returns to the last
        // app state or Start; any other status changes only the switch, its text and the service.
        when (isWorking) {
            IsWorking.ONLINE -> {
                activity.setFragment(AppState.Taxi)
                cameraCurrentLocation()
            }
            IsWorking.OFFLINE -> {
                activity.setFragment(GlobalData.lastAppState ?: AppState.Start)
            }
            else -> {}
        }
    }

    /**
     * Restores the no-order layout and removes both route markers.
     */
    private fun defaultUi() {
        firstButtonHolderLayout.visibility = View.GONE
        secondButtonHolderLayout.visibility = View.VISIBLE
        isWorkingSwitchLayout.visibility = View.VISIBLE
        taxiCancelOrderLayout.visibility = View.GONE

        // The second button toggles the switch only in this layout; showFullCancel and
        // showShortCancel rebind it.
        secondButtonHolderLayout.setOnClickListener { isWorkingSwitch.toggle() }
        isWorkingSwitch.setOnCheckedChangeListener(isWorkingSwitchListener)

        fromMarker?.remove()
        fromMarker = null
        toMarker?.remove()
        toMarker = null

        activeOrderScreen.updateOrderState(OrderState.NONE, false)
    }

    /**
     * Detaching the listener stops this change from sending a start or stop request; every status
     * except OFFLINE shows as checked.
     */
    internal fun setIsWorkingWithoutListener(isWorking: IsWorking) {
        isWorkingSwitch.setOnCheckedChangeListener(null)
        isWorkingSwitch.isChecked = isWorking != IsWorking.OFFLINE
        isWorkingSwitchTextView.text = screen.resources.getString(isWorking.stringId)
        isWorkingSwitch.setOnCheckedChangeListener(isWorkingSwitchListener)
    }

    private fun showPhone() {
        isWorkingSwitchLayout.visibility = View.GONE
        taxiCancelOrderLayout.visibility = View.VISIBLE
        taxiCancelTextView.visibility = View.VISIBLE
        firstButtonHolderLayout.visibility = View.VISIBLE
        taxiPhoneClientLayout.visibility = View.VISIBLE

        // Reads currentOrder at click time, so the number follows later order changes.
        firstButtonHolderLayout.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${currentOrder?.clientNumber ?: ""}")
            screen.context.startActivity(intent)
        }
    }

    private fun hidePhone() {
        firstButtonHolderLayout.visibility = View.GONE
    }

    /**
     * Used for an offer that is not accepted yet: cancel sets the sub-screen to NONE and returns
     * to the default layout without a server request.
     */
    private fun showFullCancel() {
        isWorkingSwitchLayout.visibility = View.GONE
        taxiCancelOrderLayout.visibility = View.VISIBLE
        taxiCancelTextView.visibility = View.VISIBLE

        secondButtonHolderLayout.setOnClickListener {
            activeOrderScreen.updateOrderState(OrderState.NONE)
            taxiCancelOrderLayout.visibility = View.GONE
            defaultUi()
        }
    }

    /**
     * Once an order is active, the cancel button only shows a toast.
     */
    private fun showShortCancel() {
        isWorkingSwitchLayout.visibility = View.GONE
        taxiCancelOrderLayout.visibility = View.VISIBLE
        taxiCancelTextView.visibility = View.GONE

        secondButtonHolderLayout.setOnClickListener {
            shortToast(screen.resources.getString(R.string.text_cant_reject_active_order))
        }
    }

    private fun showIsWorkingSwitch() {
        isWorkingSwitchLayout.visibility = View.VISIBLE
        taxiCancelOrderLayout.visibility = View.GONE
        taxiCancelTextView.visibility = View.GONE
    }

    /**
     * Does nothing when no location is available. An existing car marker stays where it is; only
     * the camera moves.
     */
    internal fun cameraCurrentLocation() {
        currentLocation {
            if (it == null) {
                return@currentLocation
            }
            if (taxiMarker == null) {
                taxiMarker = googleMap?.addMarker(it.createTaxiMarkerOptions())
            }
            googleMap?.cameraAnimateTo(it.latitude, it.longitude)
        }
    }

    /**
     * Every move also sets the default zoom; onFinished runs only when the animation completes,
     * not when it is cancelled.
     */
    private fun GoogleMap.cameraAnimateTo(lat: Double, lon: Double, onFinished: () -> Unit = { }) {
        animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), MAP_ZOOM_DEFAULT),
                CameraAnimateToCallback(onFinished)
        )
    }

    /**
     * Example: at zoom 18 with the default step of 0.1 the target becomes 18.1.
     */
    internal fun GoogleMap.cameraZoomPlus(zoomDif: Float = MAP_ZOOM_DIF_10, animate: Boolean = true) {
        val newZoom = cameraPosition.zoom + zoomDif
        cameraZoomUpdate(newZoom, animate)
    }

    internal fun GoogleMap.cameraZoomMinus(zoomDif: Float = MAP_ZOOM_DIF_10, animate: Boolean = true) {
        val newZoom = cameraPosition.zoom - zoomDif
        cameraZoomUpdate(newZoom, animate)
    }

    /**
     * Asserts that the map exists; the zoom buttons get their listeners only after the map has
     * loaded, so calls from them meet this.
     */
    private fun cameraZoomUpdate(zoom: Float, animate: Boolean = true) {
        if (animate) {
            googleMap!!.animateCamera(CameraUpdateFactory.zoomTo(zoom))
        } else {
            googleMap!!.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        }
    }

    /**
     * The three marker kinds differ only in their drawable.
     */
    private fun Location.createTaxiMarkerOptions(): MarkerOptions {
        return createMarkerOptions(R.drawable.ic_car_taxi)
    }

    private fun Location.createFromMarkerOptions(): MarkerOptions {
        return createMarkerOptions(R.drawable.ic_pin_from_taxi)
    }

    private fun Location.createToMarkerOptions(): MarkerOptions {
        return createMarkerOptions(R.drawable.ic_pin_to_taxi)
    }

    private fun Location.createMarkerOptions(@DrawableRes icon: Int): MarkerOptions {
        return MarkerOptions()
                .position(LatLng(latitude, longitude))
                .icon(bitmap(icon))
    }

    private fun bitmap(res: Int): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(res)
    }

    /**
     * MapView needs the host's lifecycle forwarded to it; these three calls pass that on.
     */
    fun onResume() {
        Log.e(TAG, "onResume")
        mapView?.onResume()
    }

    fun onPause() {
        Log.e(TAG, "onPause")
        mapView?.onPause()
    }

    fun onDestroy() {
        Log.e(TAG, "onDestroy")
        mapView?.onDestroy()
    }

    fun show() {
        // firstTimeVisible is cleared only once a location arrives, so a null location means the
        // next show tries again. A map that is not ready yet moves to the location itself in
        // onMapReady.
        if (firstTimeVisible) {
            currentLocation { location ->
                location?.let {
                    googleMap?.cameraAnimateTo(it.latitude, it.longitude)
                    firstTimeVisible = false
                }
            }
        }

        // Replaces whatever the parent was showing with this screen.
        parentViewGroup?.removeAllViews()
        parentViewGroup?.addView(screen)
        screen.visibility = View.VISIBLE
    }

    fun hide() {
        // Removes the screen only while it is still attached to that parent.
        if (screen.parent == parentViewGroup) {
            parentViewGroup?.removeView(screen)
        }
        screen.visibility = View.GONE
    }

    /**
     * Checks visibility only, not whether the screen is attached.
     */
    fun isCurrentScreenVisible(): Boolean {
        return screen.visibility == View.VISIBLE
    }

    object StartWorkingErrorOk : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    /**
     * Stores the map, clears it, hides the built-in controls in favour of the custom buttons, sets
     * the default zoom and satellite tiles, then centres on the current location.
     */
    inner class InitMapReadyCallback : OnMapReadyCallback {
        @SuppressLint("MissingPermission")
        override fun onMapReady(googleMap: GoogleMap) {
            this@TaxiScreen.googleMap = googleMap
            this@TaxiScreen.googleMap?.let {
                it.clear()
                it.uiSettings.isMyLocationButtonEnabled = false
                it.uiSettings.isZoomControlsEnabled = false
                it.moveCamera(CameraUpdateFactory.zoomTo(MAP_ZOOM_DEFAULT))
                it.mapType = GoogleMap.MAP_TYPE_SATELLITE
                cameraCurrentLocation()
            }

            // The zoom and my-location buttons are wired only once the map has loaded, so
            // cameraZoomUpdate's assertion holds when they are pressed.
            googleMap.setOnMapLoadedCallback {
                plusZoomButton.setOnClickListener { googleMap.cameraZoomPlus() }
                minusZoomButton.setOnClickListener { googleMap.cameraZoomMinus() }
                myLocationButton.setOnClickListener { cameraCurrentLocation() }
            }
        }
    }

    inner class StartWorkingPermissionGranted : (() -> Unit) {
        override fun invoke() {
        }
    }

    class CameraAnimateToCallback : GoogleMap.CancelableCallback {

        private var onFinished: (() -> Unit)? = null

        constructor(onFinished: () -> Unit) {
            this.onFinished = onFinished
        }

        /**
         * A cancelled animation falls through to the empty onCancel, so onFinished is skipped.
         */
        override fun onFinish() {
            onFinished?.invoke()
        }

        override fun onCancel() {
        }
    }

    companion object {
        private const val TAG = "TAXI_SCREEN"

        private const val MAP_ZINDEX_USER_MARKER = 2f

        private const val MAP_ZOOM_MIN_DEFAULT = 3f
        private const val MAP_ZOOM_MAX_DEFAULT = 18f
        /**
         * Used for the initial zoom and for every camera move to a location.
         */
        private const val MAP_ZOOM_DEFAULT = 18f
        private const val MAP_ZOOM_DIF = 1f
        /**
         * Default step for the custom zoom buttons.
         */
        private const val MAP_ZOOM_DIF_10 = 0.1f
    }
}
