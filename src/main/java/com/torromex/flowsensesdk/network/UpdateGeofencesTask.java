/*
 * Fetches geofences near the last known location from the server and passes them to
 * GeofenceUpdateTask. onPreExecute cancels the task when no persona UUID is stored yet, since
 * RegisterDeviceTask has not succeeded. It also cancels when a failed campaign update was just
 * retried. Otherwise doInBackground makes the request with the device ID, auth token and last
 * latitude and longitude.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.geofence2.GeofenceUpdateTask;
import com.torromex.flowsensesdk.store.LastLocation;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.util.List;

public class UpdateGeofencesTask extends AsyncTask<Object, Object, List<Object>> {

    private Context context;

    public UpdateGeofencesTask(Context context) {

        this.context = context;
    }

    @Override
    protected List<Object> doInBackground(Object... objects) {

        List<Object> geofences = null;

        // Keeps the request from going out if the task was cancelled before it started.
        if (!isCancelled()) {
            geofences = new WebClient().getGeofences(
                    PreferenceStore.getInstance(context).getDeviceUniqueId(),
                    PreferenceStore.getInstance(context).getAuthToken(),
                    LastLocation.getInstance().getLatitude(context),
                    LastLocation.getInstance().getLongitude(context),
                    context);
        }

        return geofences;
    }

    @Override
    protected void onPostExecute(List<Object> listOfGeofences) {
        handleGeofences(listOfGeofences);
     }

    protected void onPreExecute() {

        if (PreferenceStore.getInstance(context).getPersonaUuid() == null) {
            cancel(true);
            return;
        }

        boolean retriedFailedCampaignUpdate = FailedRequestsRetrier.retryCampaignUpdateIfFailed(this.context);

        if (retriedFailedCampaignUpdate) {
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {

        // This message is logged for either cancel reason, including a device with no persona
        // UUID.
        Log.i("TorromexSDK", "Failed Campaign update, cancelling geofence update");
    }

    protected void handleGeofences(List<Object> geofencesList) {

        String geofencesListString = "[]";

        // A null list is logged as "[]" but is still passed on as null to GeofenceUpdateTask.
        if (geofencesList != null) {
            geofencesListString = geofencesList.toString();
        }

        Log.i("TorromexSDK", "Received geofences to update");
        Logger.log(1,"Received geofences: " + geofencesListString);

        new GeofenceUpdateTask(context, geofencesList).execute();

    }
}
