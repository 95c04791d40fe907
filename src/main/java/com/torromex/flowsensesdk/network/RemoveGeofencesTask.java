/*
 * Fetches the list of geofences deleted on the server and removes each one from the local geofence
 * database. onPreExecute cancels before any request when the local database is empty, or when a
 * failed campaign update is being retried. Otherwise doInBackground requests the list with the
 * stored device ID and auth token. onPostExecute passes the list to removeGeofences, which deletes
 * each entry by ID and records the time of the last delete.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public class RemoveGeofencesTask extends AsyncTask<Object, Object, List<Object>> {

    private Context context;

    public RemoveGeofencesTask(Context context) {

        this.context = context;
    }

    @Override
    protected List<Object> doInBackground(Object... objects) {

        List<Object> listOfDeletedGeofences = null;

        // Cancelling in onPreExecute sends completion to onCancelled instead of onPostExecute.
        // This check keeps the request from going out once the task is cancelled.
        if (!isCancelled()) {
            WebClient webClient = new WebClient();
            listOfDeletedGeofences = webClient.getDeletedGeofences(
                    PreferenceStore.getInstance(context).getDeviceUniqueId(),
                    PreferenceStore.getInstance(context).getAuthToken(),
                    context);
        }

        return listOfDeletedGeofences;

    }

    @Override
    protected void onPostExecute(List<Object> listOfDeletedGeofences) {
        removeGeofences(listOfDeletedGeofences);
     }

    protected void onPreExecute() {

        if (GeofenceDao.getInstance(com.torromex.flowsensesdk.geofence.GeofenceDatabase.getInstance(context))
                .isEmpty()) {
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

        Logger.log(1,"DB is empty, cancelling removal");
    }

    /***
     * Deletes the geofences in deletedGeofences from the local database
     */
    protected void removeGeofences(List<Object> deletedGeofences) {

        if (deletedGeofences != null) {
            Logger.log(1,"Should remove geofences: " + deletedGeofences.toString());
            Log.i("TorromexSDK", "Should remove geofences");

            try {
                for (int i = 0; i < deletedGeofences.size(); i++) {

                    // Each entry must be a map with an "id" key. An entry of another type throws,
                    // is caught below and stops the remaining deletes.
                    AbstractMap<String, String> geofenceContent = (AbstractMap<String, String>) deletedGeofences.get(i);

                    com.torromex.flowsensesdk.geofence.GeofenceDao.getInstance(com.torromex.flowsensesdk.geofence.GeofenceDatabase
                            .getInstance(context)).deleteById(geofenceContent.get("id"));
                }

                // The timestamp, in milliseconds since the epoch, is written only after every
                // listed delete has run; a failure midway leaves it unchanged.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putLong("FSLastModifiedDelete", new Date().getTime());
                edit.apply();

            } catch (Exception e) {

                ErrorReporter.reportError(context,e);

                Log.i("TorromexSDK",e.toString());
            }

        } else {
            // A null list deletes nothing and leaves the timestamp as it was.
            Logger.log(1,"Should remove geofences: []");
            Log.i("TorromexSDK", "Should not remove geofences");
        }
    }
}
