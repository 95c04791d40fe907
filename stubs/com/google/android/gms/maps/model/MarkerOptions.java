/* Stand-in for Google Maps' marker options: position, title and snippet of a marker to add. */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;

    /** Sets the position. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the title. */
    public MarkerOptions title(String title) {
        return this;
    }

    /** Sets the snippet shown under the title. */
    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
