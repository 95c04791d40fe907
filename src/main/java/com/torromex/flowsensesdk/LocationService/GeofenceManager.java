package com.torromex.flowsensesdk.LocationService;

import com.torromex.flowsensesdk.store.Geofence;

/**
 * Builds geofence boxes from a centre and a radius.
 */
public class GeofenceManager {

    /**
     * Metres in one degree of latitude (and of longitude at the equator).
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    /**
     * Returns a square box of half-side {@code radius} metres around (lat, lon): N/S are lat plus
     * or minus radius / 111320 degrees, E/W are lon plus or minus the same distance in longitude
     * degrees at that latitude (divided by cos(lat)). Code 0, no label, weight = durationMillis /
     * 1000. Geofence's constructor derives its own radius and centre from the box.
     */
    public static Geofence buildGeofence(String id, double lat, double lon, int radius, int durationMillis) {
        double halfLat = radius / METERS_PER_DEGREE;
        double halfLon = radius / (METERS_PER_DEGREE * Math.cos(Math.toRadians(lat)));

        float north = (float) (lat + halfLat);
        float south = (float) (lat - halfLat);
        float east = (float) (lon + halfLon);
        float west = (float) (lon - halfLon);

        return new Geofence(id, north, south, east, west, null, 0, durationMillis / 1000);
    }
}
