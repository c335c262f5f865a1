/*
 * Holds an address name and coordinates read from JSON, with converters to an Android Location and
 * a Maps LatLng; defaults give an empty name at 0.0, 0.0.
 */
package cards.baranka.presentation.screens.taxi

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

data class OrderAddress (
    @SerializedName("ADDRESS")
    val name: String = "",
    @SerializedName("LAT")
    val lat: Double = 0.0,
    @SerializedName("LON")
    val long: Double = 0.0
) {
    /**
     * Each read returns a new Location holding only the coordinates.
     */
    val location: Location get() {
        val newLocation = Location("")
        newLocation.latitude = lat
        newLocation.longitude = long
        return newLocation
    }

    /**
     * Builds a new LatLng on each call, passing lat then long.
     */
    fun getLatLng() = LatLng(lat, long)
}
