/* Stand-in for Google Maps' lat/lng rectangle: its south-west and north-east corners. */
package com.google.android.gms.maps.model;

public class LatLngBounds {

    /** South-west corner. */
    public final LatLng a;
    /** North-east corner. */
    public final LatLng b;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.a = southWest;
        this.b = northEast;
    }
}
