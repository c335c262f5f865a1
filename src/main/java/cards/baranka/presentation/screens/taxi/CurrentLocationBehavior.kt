/*
 * Gets the device's current location for MainActivity in three steps: a fine-location permission
 * check, a location-settings check that may show a system dialog, and a one-shot fix.
 * currentLocation chains the permission step and requestStartGps, and the results of the
 * activity's permission and settings dialogs come back through callbacks stored on the activity.
 * While one GPS start is running, further callers are queued, and finishCurrentLocation answers
 * them with the same location or a cancel. The fix comes from the fused provider's cached
 * location, one fresh update if that is null, or LocationManager's last known fixes when Play
 * services fail.
 */
package cards.baranka.presentation.screens.taxi

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import cards.baranka.presentation.activities.MainActivity
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import java.util.concurrent.atomic.AtomicBoolean

open class CurrentLocationBehavior(private val activity: MainActivity) {

    private companion object {
        private val TAG = "CURRENT_LOCATION"
    }

    // Callers that asked for a location while a GPS start was already running.
    private val startGpsLocationListeners = mutableListOf<Pair<(Location?) -> Unit, () -> Unit>>()
    /**
     * Set while a GPS start is underway. The check-and-set inside synchronized lets only one
     * settings check run at a time.
     */
    private val startGpsInProgress = AtomicBoolean(false)

    /**
     * The handler gets null when permission is denied, when settings are not satisfied, or when no
     * fix exists. If a dialog is shown, it is called later from the activity's result.
     */
    fun currentLocation(handler: (Location?) -> Unit) {
        requestGeolocationPermission({
            requestStartGps({
                handler.invoke(it)
            }) {
                handler.invoke(null)
            }
        },
                {
                    handler.invoke(null)
                })
    }

    /**
     * The first caller's onOk or onCancel is called directly. Callers arriving during the run are
     * queued and get the same outcome afterwards.
     */
    fun requestStartGps(onOk: (Location?) -> Unit, onCancel: () -> Unit) {
        synchronized(this) {
            if (startGpsInProgress.get()) {
                startGpsLocationListeners.add(Pair(onOk, onCancel))
                return
            } else {
                startGpsInProgress.set(true)
            }
        }
        // Intervals are in milliseconds: updates every 10 s, never faster than 5 s.
        val gpsAllowReq = LocationRequest.create().apply {
            fastestInterval = 5000
            interval = 10000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // The activity calls this when the user accepts the resolution dialog. Each call
        // overwrites the previous handler, so the activity only ever holds the latest request's
        // callbacks.
        activity.onSuccessLocationSettings = {
            requestLocation(gpsAllowReq) {
                onOk(it)
                finishCurrentLocation(it)
            }
        }
        // Runs when the user declines the dialog. Both the first caller and all queued callers are
        // cancelled.
        activity.onFailureLocationSettings = {
            onCancel()
            finishCurrentLocation(null)
        }

        // The settings check uses the same request that will later fetch the fix.
        val builder = LocationSettingsRequest.Builder().addLocationRequest(gpsAllowReq).setAlwaysShow(true)
        val client = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener { // All location settings are satisfied.
            requestLocation(gpsAllowReq) {
                onOk(it)
                finishCurrentLocation(it)
            }
        }
        task.addOnFailureListener {// Location settings are not satisfied. But could be fixed by showing the
            // user a dialog.
            if (it is ResolvableApiException) {
                // Show the dialog by calling startResolutionForResult(),
                try {
                    // The outcome arrives in the activity under REQUEST_LOCATION_SETTINGS, which
                    // must call one of the two activity callbacks. Until then startGpsInProgress
                    // stays true and new callers keep queuing.
                    it.startResolutionForResult(activity, MainActivity.REQUEST_LOCATION_SETTINGS)
                } catch (sendEx: Exception) {
                    Log.e(TAG, "startResolutionForResult", sendEx)
                    onCancel()
                    finishCurrentLocation(null)
                }
            } else {
                // A failure the user cannot resolve ends the request at once.
                onCancel()
                finishCurrentLocation(null)
            }
        }
    }

    /**
     * Both defaults are no-ops, so callers can use this just to ask for permission. If permission
     * is already granted, onOk runs synchronously. Otherwise the callbacks wait on the activity
     * for the permission result.
     */
    fun requestGeolocationPermission(onOk: () -> Unit = {}, onCancel: () -> Unit = {}) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            activity.onSuccessGeolocationPermission = onOk
            activity.onFailureGeolocationPermission = onCancel
            ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MainActivity.REQUEST_GEOLOCATION_PERMISSION_CODE
            )
        } else {
            onOk()
        }
    }


    /**
     * The flag is cleared before notifying. A non-null location goes to every queued onOk, and
     * null goes to every queued onCancel. The first caller's onOk may receive null from
     * nativeLocation, while its queued peers get onCancel instead.
     */
    private fun finishCurrentLocation(loc: Location?) {
        startGpsInProgress.set(false)
        startGpsLocationListeners.forEach {
            if (loc != null) {
                it.first(loc)
            } else {
                it.second.invoke()
            }
        }
        startGpsLocationListeners.clear()
    }

    @SuppressLint("MissingPermission")
    private fun requestLocation(locationRequest: LocationRequest, handler: (Location?) -> Unit) {

        // Declared before building so the callbacks can disconnect the client. It is assigned only
        // after connect(), so the callbacks see it set as long as they run after that call
        // returns.
        var googleApiClient: GoogleApiClient? = null
        val apiClient = GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        // Tries the cached fix first; it is null when no fix is cached.
                        val lastLoc = LocationServices.getFusedLocationProviderClient(activity).lastLocation
                        lastLoc.addOnFailureListener {
                            nativeLocation(handler)
                        }
                        lastLoc.addOnSuccessListener {
                            if (it == null) {

                                val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)

                                // lateinit lets the callback object refer to itself when
                                // unregistering.
                                lateinit var locationsCallback: LocationCallback
                                locationsCallback = object : LocationCallback() {
                                    override fun onLocationResult(locationResult: LocationResult?) {
                                        // The first non-null result wins: the handler runs once,
                                        // then updates are removed and the client disconnected.
                                        locationResult?.lastLocation?.let {
                                            handler(it)
                                            fusedClient.removeLocationUpdates(locationsCallback)
                                            googleApiClient?.disconnect()
                                        }
                                    }
                                }

                                fusedClient.requestLocationUpdates(locationRequest, locationsCallback, null)
                            } else {
                                googleApiClient?.disconnect()
                                handler(it)
                            }

                        }
                    }

                    // A suspended connection falls back to the platform's cached fixes.
                    override fun onConnectionSuspended(cause: Int) {
                        nativeLocation(handler)
                    }

                })
                // Play services missing, outdated or off: the device's own last fix answers.
                .addOnConnectionFailedListener { nativeLocation(handler) }
                .build()
        apiClient.connect()
        googleApiClient = apiClient

    }

    /**
     * Returns the first non-null last-known fix in allProviders order, or null if there is no
     * service or no fix. For example, if the first provider has none and the second has one, the
     * second's fix is used.
     */
    @SuppressLint("MissingPermission")
    private fun nativeLocation(handler: (Location?) -> Unit) {
        val manager = activity.getSystemService(android.content.Context.LOCATION_SERVICE) as? LocationManager
        handler.invoke(
                manager?.allProviders?.mapNotNull {
                    manager.getLastKnownLocation(it)
                }?.firstOrNull()
        )
    }

}
