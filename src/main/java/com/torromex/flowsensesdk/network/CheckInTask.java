/*
 * Posts an arrival check-in to the server on a background thread, then turns the reply into stored
 * geofence state on the main thread. Before that, onPreExecute cancels the task when
 * FailedRequestsRetrier.retryCampaignUpdateIfFailed returns true; no request is then sent, and
 * onCancelled runs instead of onPostExecute. A 200 or 201 reply records stop_sending and
 * poi_unique_uuid in PreferenceStore, and CheckInHandler callbacks fire when the stored geofence
 * changes to home or work. Each reply that parses writes a failure flag and the last check-in
 * payload to the default SharedPreferences.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.checkin.CheckInHandler;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInTask extends AsyncTask<String, Void, String> {

    private Context context;
    private String lastCheckIn;
    private PreferenceStore settings;
    /**
     * When true, handleCheckInResponse clears the failure flag after any parsed outcome, so a
     * forced check-in is never left marked as failed unless parsing throws first.
     */
    private boolean forced = false;


    public CheckInTask(Context context, boolean forced) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
        this.forced = forced;
    }

    @Override
    protected String doInBackground(String... params) {
        return sendCheckIn(params);
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Failed Campaign update, cancelling check-in");
    }

    @Override
    protected void onPostExecute(String response) {
        handleCheckInResponse(response);
    }

    @Override
    protected void onPreExecute() {
        if(FailedRequestsRetrier.retryCampaignUpdateIfFailed(context)) {
            cancel(true);
        }
    }

    protected String sendCheckIn(String... params) {
        if (!isCancelled()) {
            // Kept so setCheckInFailed can save the payload that was posted.
            lastCheckIn = params[0];

            WebClient client = new WebClient();

            return client.postArrival(params[0], settings.getDeviceUniqueId(), settings.getAuthToken());
        } else {
            return null;
        }

    }

    protected void handleCheckInResponse(String response) {
        Log.i("TorromexSDK", "Update Check-in");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                // If code is not a JSON string, this cast throws; the outer catch reports it
                // through ErrorReporter and writes no flag.
                String status = (String) json.get("code");

                if (status.equals("201") || status.equals("200")) {
                    String inside_geofence = "";
                    boolean stop_sending = false;
                    try {
                        // Both keys are read before anything is stored. If either is missing or of
                        // another type, the inner catch logs it, nothing from this reply is kept,
                        // and the check-in is still marked as succeeded below.
                        stop_sending = (boolean) json.get("stop_sending");
                        inside_geofence = (String) json.get("poi_unique_uuid");
                        settings.setStopSendingCheckIn(stop_sending);
                        if (!inside_geofence.equals("")) {
                            Log.i("TorromexSDK", "User is in fact inside of the geofence: " + inside_geofence);

                            // Callbacks fire only on a change: a reply with home while home is
                            // already stored does nothing. An id other than home or work is stored
                            // without any callback.
                            if (!inside_geofence.equals(settings.getInsideGeofence())) {
                                settings.setInsideGeofence(inside_geofence);
                                if (inside_geofence.equals("home")) {
                                    new CheckInHandler(context).onHomeCheckIn();
                                } else if (inside_geofence.equals("work")) {
                                    new CheckInHandler(context).onWorkCheckIn();
                                }
                            }
                        } else {
                            // An empty id clears the stored geofence and resets the first check-in
                            // time to 0. A later reply naming home then differs from the stored
                            // value and fires the callback again.
                            settings.setCheckInFirst(Long.valueOf(0));
                            settings.setInsideGeofence("");
                        }
                    } catch (Exception e) {
                        Log.e("TorromexSDK", e.toString());
                    }

                    setCheckInFailed(false);
                } else {
                    setCheckInFailed(true);
                }
            } else {
                setCheckInFailed(true);
            }

            if (forced) {
                setCheckInFailed(false);
            }

        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    /**
     * Writes the flag and lastCheckIn through one editor applied twice. Each apply carries
     * everything put so far, so FSCheckin is saved alongside the flag of the same reply.
     */
    private void setCheckInFailed(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedCheckIn", failed);
        editor.apply();

        editor.putString("FSCheckin", lastCheckIn);
        editor.apply();
    }
}
