/* Stand-in for Google Maps' circle options: centre and radius of a circle to draw. */
package com.google.android.gms.maps.model;

public class CircleOptions {

    private LatLng center;
    private double radius;

    /** Sets the centre. */
    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Sets the radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }
}
