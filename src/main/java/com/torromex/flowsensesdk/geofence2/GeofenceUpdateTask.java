/*
 * Stores a list of geofence maps in the local geofence database on a background thread, then has
 * the geofence tracker re-evaluate the current event and turns check-in sending back on.
 * doInBackground runs syncGeofences on the list given to the constructor, and onPostExecute then
 * records a completion time in the default shared preferences.
 */
package com.torromex.flowsensesdk.geofence2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.store.EventStore;
import com.torromex.flowsensesdk.store.Geofence;
import com.torromex.flowsensesdk.store.PreferenceStore;
import com.torromex.flowsensesdk.location.GeofenceTracker;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public class GeofenceUpdateTask extends AsyncTask<Object, Void, String> {

    private Context context;
    /**
     * Elements must be maps holding id, N, S, E and W, with optional action, type and duration; a
     * null list skips all database work.
     */
    private List<Object> geofences;

    /**
     * Entries are inserted one by one, so a bad entry (a missing bound, a non-number value or a
     * non-map element) stops the loop with earlier entries already stored and skips the tracker
     * and flag steps.
     */
    protected String syncGeofences(Object... params) {

        if (this.geofences != null) {

            try {
                int count = this.geofences.size();

                Geofence geofence;

                for (int i = 0; i < count; i++) {

                    AbstractMap<String, Object> geofenceObject = (AbstractMap<String, Object>) this.geofences.get(i);

                    String action = (String) geofenceObject.get("action");

                    String sourceKey = (String) geofenceObject.get("type");
                    // Defaults to 60 when absent; any Number is accepted and truncated, so 90.7
                    // becomes 90.
                    int duration = 60;
                    if (geofenceObject.get("duration") != null) {
                        duration = ((Number) geofenceObject.get("duration")).intValue();
                    }
                    // A null action is stored as "webhook_void". The source flag is 1 only for
                    // type "torromex" and 0 for anything else, including null.
                    geofence = new Geofence(geofenceObject.get("id").toString(), ((Number) geofenceObject.get("N")).floatValue(), ((Number) geofenceObject.get("S")).floatValue(), ((Number) geofenceObject.get("E")).floatValue(), ((Number) geofenceObject.get("W")).floatValue(), action == null ? "webhook_void" : action, "torromex".equals(sourceKey) ? 1 : 0, duration);
                    GeofenceDao.getInstance(GeofenceDatabase.getInstance(context)).insert(geofence);
                }

                GeofenceTracker.getInstance(context).processEvent(EventStore.getInstance(context));
                PreferenceStore.getInstance(context).setStopSendingCheckIn(false);

            } catch (Exception e) {
                // The exception is not rethrown, so the task still returns "ok".
                ErrorReporter.reportError(context, e);
                Log.e("TorromexSDK", e.getMessage());
            }
        }
        return "ok";
    }

    @Override
    protected String doInBackground(Object... params) {
        return syncGeofences(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onSyncFinished(result);
    }

    /**
     * Runs after every execution, including a null list or a caught failure, so
     * FSLastModifiedInsert marks the last attempt, not only a successful one.
     */
    protected void onSyncFinished(String result) {
        Log.i("TorromexSDK", "Finished Updating Geofence's DB");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("FSLastModifiedInsert", new Date().getTime());
        editor.apply();
    }

    public GeofenceUpdateTask(Context context, List<Object> geofences) {
        this.context = context;
        this.geofences = geofences;
    }
}
