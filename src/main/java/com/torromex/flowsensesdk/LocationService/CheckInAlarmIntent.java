package com.torromex.flowsensesdk.LocationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Check-in alarm: a location request, whose processing sends the check-in.
 */
public class CheckInAlarmIntent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationFetcher.getInstance().requestLocation(context.getApplicationContext());
    }
}
