/*
 * Posts a departure record to the server and keeps a failure flag plus the JSON sent, so a failed
 * departure can be sent again. On a 200 or 201 response it calls CheckInHandler for a home or work
 * departure, based on the stored geofence name, then clears that name and the flag. Any other
 * response, or none, sets the flag. A retry run ends with the flag cleared whenever a response is
 * handled without an exception.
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

public class SendDepartureTask extends AsyncTask<String, Void, String> {

    private Context context;

    private PreferenceStore settings;

    private String departureJson;

    private boolean isRetry;

    public SendDepartureTask(String departureToSend, Context context, boolean isRetry) {

        Log.i("TorromexSDK", "Sending departure");

        this.context = context;
        this.settings = PreferenceStore.getInstance(context);
        this.isRetry = isRetry;
        this.departureJson = departureToSend;
    }

    protected String doInBackground(String... params) {

        WebClient webClient = new WebClient();
        return webClient.postDeparture(departureJson, settings.getDeviceUniqueId(), settings.getAuthToken());
    }

    protected void onPostExecute(String result) {

        Log.i("TorromexSDK", "Departure");

        Logger.log(1,"Check-in Departure " + result);

        try {

            if (result != null) {

                JSONObject jsonObject = new JSONObject(result);
                String status = (String) jsonObject.get("code");

                if (status.equals("201") || status.equals("200")) {

                    // A stored name other than "home" or "work" triggers no handler call but is
                    // still cleared below.
                    if (settings.getInsideGeofence().equals("home")) {
                        CheckInHandler handler = new CheckInHandler(context);
                        handler.onHomeDeparture();
                    } else if (settings.getInsideGeofence().equals("work")) {
                        CheckInHandler handler = new CheckInHandler(context);
                        handler.onWorkDeparture();
                    }

                    settings.setInsideGeofence("");
                    saveDepartureState(false);
                } else {
                    saveDepartureState(true);
                }

            } else {
                saveDepartureState(true);
            }

            // On a retry the flag is forced back to false whatever the response, so a failed retry
            // is not marked for another resend.
            if (isRetry) {
                saveDepartureState(false);
            }

        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
            Log.e("TorromexSDK", e.toString());
        }

    }

    // marca que o envio de departure falhou e guarda o jsonSDK que requisicao falhou
    // caso seja preciso reenviar será reenviado o json que tinha falhado
    private void saveDepartureState(boolean failed) {

        SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
        // The JSON is stored on success too, so the saved JSON belongs to the last departure whose
        // state was written, and the flag tells whether it still needs sending.
        SharedPreferences.Editor editor = sets.edit();
        editor.putBoolean("FSFailedDeparture", failed);
        editor.putString("FSFailedDepartureJSON", departureJson);
        editor.apply();
    }

}
