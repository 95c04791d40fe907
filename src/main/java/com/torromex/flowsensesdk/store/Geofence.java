/*
 * Immutable description of a geofence built from two latitude bounds and two longitude bounds; the
 * constructor derives a center point and a radius once, and getters expose everything.
 */
package com.torromex.flowsensesdk.store;

import android.location.Location;

public class Geofence {

    private String name;
    private float latitude1;
    private float latitude2;
    private float longitude1;
    private float longitude2;
    private String label;
    private float radius;
    private float centerLatitude;
    private float centerLongitude;
    private int code;
    private float weight;

    public Geofence(String gName, float gLatitude1, float gLatitude2, float gLongitude1, float gLongitude2, String gLabel, int gCode, int inWeight) {
        name = gName;
        latitude1 = gLatitude1;
        latitude2 = gLatitude2;
        longitude1 = gLongitude1;
        longitude2 = gLongitude2;
        label = gLabel;

        Location loc1 = new Location("");
        loc1.setLatitude(gLatitude1);
        loc1.setLongitude(0);

        Location loc2 = new Location("");
        loc2.setLatitude(gLatitude2);
        loc2.setLongitude(0);

        // Measures only the north–south span, between points on longitude 0, then halves and
        // floors it; bounds one degree of latitude apart span about 111 km, giving a radius near
        // 55,000 m whatever the longitude bounds are.
        radius = (int) Math.floor(loc1.distanceTo(loc2) / 2);
        // The center is the plain mean of each pair of bounds.
        centerLatitude = (gLatitude1 + gLatitude2) / 2;
        centerLongitude = (gLongitude1 + gLongitude2) / 2;

        code = gCode;
        // The int weight is widened to float for storage.
        weight = inWeight;

    }

    public float getCenterLatitude() {
        return centerLatitude;
    }

    public float getCenterLongitude () {
        return centerLongitude;
    }

    public String getLabel() { return label; }

    public float getRadius() { return radius; }

    public String getName() { return name; }

    public float getLatitude1() { return latitude1; }

    public float getLatitude2() { return latitude2; }

    public float getLongitude1() { return longitude1; }

    public float getLongitude2() { return longitude2; }

    public int getCode() { return code; }

    public float getWeight() { return weight; }

}
