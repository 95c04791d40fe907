/* Stand-in for Google Maps' geographic point: a latitude/longitude pair in degrees. */
package com.google.android.gms.maps.model;

public class LatLng {

    /** Latitude in degrees. */
    public final double a;
    /** Longitude in degrees. */
    public final double b;

    public LatLng(double latitude, double longitude) {
        this.a = latitude;
        this.b = longitude;
    }
}
