package com.torromex.flowsensesdk.DailyJobs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pre-Lollipop daily alarm and starts AliveIntent.
 */
public class AliveAlarmIntent extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, AliveIntent.class));
    }
}
