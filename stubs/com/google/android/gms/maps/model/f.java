/* Stand-in for Google Maps' marker options: position, title and snippet of a marker to add. */
package com.google.android.gms.maps.model;

public class f {

    private LatLng position;

    /** Sets the position. */
    public f a(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the title. */
    public f a(String title) {
        return this;
    }

    /** Sets the snippet shown under the title. */
    public f b(String snippet) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
