/* Stand-in for Google Maps' visible region: the area of the map shown on screen. */
package com.google.android.gms.maps.model;

public class VisibleRegion {

    /** Bounds of the visible area. */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) {
        this.latLngBounds = bounds;
    }
}
