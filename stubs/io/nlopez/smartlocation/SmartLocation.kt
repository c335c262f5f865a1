// Stand-in for smartlocation's SmartLocation (not served): location().start(listener) delivers the
// fixes of android.location.LocationManager's providers (only the first after oneFix()).
package io.nlopez.smartlocation

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class SmartLocation private constructor(private val context: Context) {

    fun location(): LocationControl = LocationControl(context)

    class LocationControl internal constructor(context: Context) {
        private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        private var oneFix = false
        private var listener: LocationListener? = null

        fun oneFix(): LocationControl {
            oneFix = true
            return this
        }

        @SuppressLint("MissingPermission")
        fun start(updated: OnLocationUpdatedListener) {
            stop()
            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (listener !== this) return
                    if (oneFix) stop()
                    updated.onLocationUpdated(location)
                }
            }
            listener = locationListener
            manager.allProviders.filter { it != LocationManager.PASSIVE_PROVIDER }.forEach {
                manager.requestLocationUpdates(it, 0L, 0f, locationListener, Looper.getMainLooper())
            }
        }

        // SmartLocation's LocationControl has a public stop(); here it is private and runs only
        // when start is called again on the same control, or on the first fix after oneFix(). Each
        // location() call returns a new control.
        private fun stop() {
            listener?.let { manager.removeUpdates(it) }
            listener = null
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context): SmartLocation = SmartLocation(context.applicationContext)
    }
}
