/*
 * Started-service counterpart of GeofenceBroadcastReceiver: the same call on the stored event,
 * with the service as context.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torromex.flowsensesdk.location.GeofenceTracker;
import com.torromex.flowsensesdk.store.EventStore;

/**
 * Runs the geofence processing of the current event, then stops.
 */
public class GeofenceIntent extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GeofenceTracker.getInstance(this).processEvent(EventStore.getInstance(this));
        // Stops only when no later start is pending, and is not restarted if killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
