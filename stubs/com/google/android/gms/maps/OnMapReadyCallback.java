/* Stand-in for Google Maps' map-ready callback. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /**
     * Called once the map can be used.
     */
    void onMapReady(GoogleMap map);
}
