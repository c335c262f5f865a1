package cards.baranka.presentation.screens.taxi

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

// Consumes marker clicks so the map does not apply its default behaviour.
internal object MarkerClickIgnore : GoogleMap.OnMarkerClickListener {

    /**
     * Returning true consumes the click; false lets the map handle it.
     */
    override fun onMarkerClick(marker: Marker): Boolean { return true }
}
