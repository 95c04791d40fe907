/*
 * Reports to the server whether location is on, as an is_location_on device update, and records in
 * the default SharedPreferences whether that update failed. The constructor saves the flag to
 * PreferenceStore before any request, so the stored state follows the caller even when the request
 * fails or is cancelled. onPreExecute cancels the task while no persona UUID is stored; the
 * request is then skipped and onCancelled runs instead of onPostExecute.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.payload.JsonHelper;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationOnTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private PreferenceStore settings;
    private boolean isLocationOn = false;

    public LocationOnTask(Context context, boolean isLocationOn) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
        this.isLocationOn = isLocationOn;
        settings.setLocationOn(this.isLocationOn);
    }

    @Override
    protected void onPreExecute() {

        //Only if we suspect that we are not registered yet
        if(settings.getPersonaUuid() == null) {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        return sendLocationOn(params);
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Device is not yet registered");
    }

    @Override
    protected void onPostExecute(String response) {
        handleLocationOnResponse(response);
    }

    protected String sendLocationOn(Object... params) {
        // Returns null when cancelled. onPostExecute does not run for a cancelled task, so no
        // failure flag is written in that case.
        if (!isCancelled()) {
            WebClient client = new WebClient();
            return client.updateDevice(JsonHelper.keyBooleanJson("is_location_on", isLocationOn),
                    settings.getDeviceUniqueId(),
                    settings.getAuthToken());

        } else {
            return null;
        }
    }

    protected void handleLocationOnResponse(String response) {
        Log.i("TorromexSDK", "Update Location On");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                // A code that is not a string throws a ClassCastException, which the second catch
                // only logs, leaving both preference keys as they were.
                String status = (String) json.get("code");

                if (status.equals("201") || status.equals("200")) {
                    setLocationFailed(false);
                } else {
                    setLocationFailed(true);
                }

            } else {
                setLocationFailed(true);
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    /**
     * On failure, the value to resend is saved next to the flag. On success only the flag is
     * cleared and FSLocationOnResend keeps its older value. For example, a failed true followed by
     * a successful false leaves FSLocationOnResend true with the flag false.
     */
    private void setLocationFailed(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (failed) {
            editor.putBoolean("FSFailedUpdateLocationOn", true);
            editor.putBoolean("FSLocationOnResend", isLocationOn);
        } else {
            editor.putBoolean("FSFailedUpdateLocationOn", false);
        }
        editor.apply();
    }
}
