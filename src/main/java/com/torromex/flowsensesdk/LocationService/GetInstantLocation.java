/*
 * Started service whose each start triggers LocationFetcher's location request; LocationIntent
 * reuses it unchanged.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Requests a location now through LocationFetcher, then stops.
 */
public class GetInstantLocation extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The application context is passed, so the request does not hold on to this short-lived
        // service.
        LocationFetcher.getInstance().requestLocation(getApplicationContext());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
