/*
 * Handles connectivity broadcasts for a stored persona. It acts only when the active network is a
 * connected Wi-Fi link. In that case it runs the geofence update task and the removal task, each
 * only when its stored last-modified day differs from today. It then retries failed requests.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.network.FailedRequestsRetrier;
import com.torromex.flowsensesdk.network.RemoveGeofencesTask;
import com.torromex.flowsensesdk.network.UpdateGeofencesTask;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectedToWifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (PreferenceStore.getInstance(context).getPersonaUuid() == null) return;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        // If the service or the active network is missing, activeNetwork stays null and the Wi-Fi
        // branch is skipped.
        if (connManager != null) {
            activeNetwork = connManager.getActiveNetworkInfo();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (activeNetwork != null && activeNetwork.isConnected() &&
                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            Logger.log(1, "Connected to WiFi Receiver");
            // A missing key defaults to 0, which formats as the epoch's day and never equals
            // today, so both tasks run on the first Wi-Fi connection.
            long lastModifiedInsert = settings.getLong("FSLastModifiedInsert", 0);
            long lastModifiedDelete = settings.getLong("FSLastModifiedDelete", 0);
            // Days are compared as yyyy-MM-dd text in the default time zone, so a stamp at 23:59
            // yesterday counts as stale at 00:01 today.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = sdf.format(new Date());

            String lastInsertDate = sdf.format(new Date(lastModifiedInsert));
            String lastDeleteDate = sdf.format(new Date(lastModifiedDelete));


            if (!currentDate.equals(lastInsertDate)) {
                UpdateGeofencesTask updateGeofencesTask = new UpdateGeofencesTask(context);
                updateGeofencesTask.execute();
            }
            if (!currentDate.equals(lastDeleteDate)) {
                RemoveGeofencesTask removeGeofencesTask = new RemoveGeofencesTask(context);
                removeGeofencesTask.execute();
            }
            // The retry runs on every connected Wi-Fi broadcast, whatever the date checks decided.
            FailedRequestsRetrier retrier = new FailedRequestsRetrier();

            retrier.resendFailedRequests(context);
        }
    }
}
