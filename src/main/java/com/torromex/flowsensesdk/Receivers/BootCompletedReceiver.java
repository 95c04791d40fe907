/*
 * Starts location tracking again after the device boots, but only when a persona UUID is stored.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.store.PreferenceStore;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TorromexSDK", "Boot detected starting service...");

        // Without a stored persona, tracking stays off after a reboot.
        if (PreferenceStore.getInstance(context).getPersonaUuid() != null) {
            TorromexSdk.startLocationTracking(context);
        }

    }
}
