/*
 * Broadcast entry to geofence processing. The intent's content is not read; the stored current
 * event is checked against the stored geofences.
 */
package com.torromex.flowsensesdk.LocationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torromex.flowsensesdk.location.GeofenceTracker;
import com.torromex.flowsensesdk.store.EventStore;

/**
 * Runs the geofence processing of the current event.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTracker.getInstance(context).processEvent(EventStore.getInstance(context));
    }
}
