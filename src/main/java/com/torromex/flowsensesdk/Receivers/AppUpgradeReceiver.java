/*
 * Restarts the SDK after the host app is replaced by a new build. After the action check it always
 * queues an app-version update. Only when a persona UUID is stored does it compare the stored SDK
 * version with the built-in one, run SdkVersionTask if they differ, and then stop and start
 * location tracking.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.network.SdkVersionTask;
import com.torromex.flowsensesdk.network.UpdateAppVersionTask;
import com.torromex.flowsensesdk.store.PreferenceStore;

/**
 * Reacts to an upgrade of the host app and restarts the SDK's location tracking
 */
public class AppUpgradeReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // Every other broadcast returns here, so nothing else in this method runs for it.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;


        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);

        UpdateAppVersionTask updateAppVersionTask = new UpdateAppVersionTask(context);
        updateAppVersionTask.execute();


        // With no persona stored, tracking is left off, so an SDK that was never set up stays idle
        // after an upgrade.
        if (preferenceStore.hasPersonaUuid()) {
            Log.i("Torromex", "App upgrade detected");

            String oldSdkVersion = preferenceStore.getStoredSdkVersion();

            Logger.log(1, "Previous SDK version: " + oldSdkVersion + ", new version: 4.0.4.9");

            // Check if new version of SDK is different than old
            if (!oldSdkVersion.equals("4.0.4.9")) {

                Log.i("Torromex", "Restarting service");
                SdkVersionTask sdkVersionTask = new SdkVersionTask(context);
                sdkVersionTask.execute();

            }

            // Restart location tracking
            TorromexSdk.stopLocationTracking(context);
            TorromexSdk.startLocationTracking(context);
        }

    }


}
