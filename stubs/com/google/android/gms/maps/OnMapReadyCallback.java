// Stand-in for Play services' OnMapReadyCallback: receives the map of getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
