/* Stand-in for Google Maps' lat/lng rectangle: its south-west and north-east corners. */
package com.google.android.gms.maps.model;

public class LatLngBounds {

    /** South-west corner. */
    public final LatLng southwest;
    /** North-east corner. */
    public final LatLng northeast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        this.southwest = southWest;
        this.northeast = northEast;
    }
}
