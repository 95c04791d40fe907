/*
 * Stand-in for Google Play services' fused location client. It hands on to the framework
 * LocationManager: the last location is the freshest (latest getTime) last-known fix over all
 * of its providers, or null if none has one. The returned task is already complete; a
 * SecurityException or any other failure while asking makes it fail.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        try {
            return Task.forResult(findFreshestFix());
        } catch (Exception e) {
            return Task.forFailure(e);
        }
    }

    private Location findFreshestFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location freshest = null;
        List<String> providers = manager.getAllProviders();
        for (String provider : providers) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (freshest == null || fix.getTime() > freshest.getTime())) {
                freshest = fix;
            }
        }
        return freshest;
    }
}
