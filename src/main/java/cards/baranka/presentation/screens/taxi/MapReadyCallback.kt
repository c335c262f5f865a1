/*
 * When the Google map is ready, stores it on the TaxiScreen, turns off tilt, rotate and
 * indoor-level controls, and swallows marker clicks. It also wires the screen's zoom and
 * my-location buttons, so these buttons do nothing before the map is ready.
 */
package cards.baranka.presentation.screens.taxi

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

internal class MapReadyCallback(
    private val screen: TaxiScreen
) : OnMapReadyCallback {

    override fun onMapReady(map: GoogleMap) {
        screen.googleMap = map
        
        with (map.uiSettings) {
            isTiltGesturesEnabled = false
            isRotateGesturesEnabled = false
            isIndoorLevelPickerEnabled = false
        }

        // Zoom is clamped to 3..18, so the plus and minus buttons stop at these bounds.
        map.setMinZoomPreference(3f)
        map.setMaxZoomPreference(18f)
        
        map.setOnMarkerClickListener(MarkerClickIgnore)

        screen.minusZoomButton.setOnClickListener {
            with(screen) { map.cameraZoomMinus(1f) }
        }

        screen.plusZoomButton.setOnClickListener {
            with(screen) { map.cameraZoomPlus(1f) }
        }

        screen.myLocationButton.setOnClickListener {
            screen.cameraCurrentLocation()
        }
    }
}
