/*
 * Started-service form of the daily alive ping, used by the alarm path before Lollipop.
 */
package com.torromex.flowsensesdk.DailyJobs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Pings the API once, then stops.
 */
public class AliveIntent extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DailyJobScheduler.ping(getApplicationContext());
        // Stops only when no later start is pending; START_NOT_STICKY keeps a killed service from
        // being restarted without a new intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
