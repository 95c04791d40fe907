/* Stand-in for Google Maps' geographic point: a latitude/longitude pair in degrees. */
package com.google.android.gms.maps.model;

public class LatLng {

    /** Latitude in degrees. */
    public final double latitude;
    /** Longitude in degrees. */
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
