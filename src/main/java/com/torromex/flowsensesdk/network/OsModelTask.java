/*
 * Sends the OS model label to the server as an os_model device update, once per change of
 * Build.VERSION.SDK_INT. onPreExecute compares the stored OS version with the running SDK level
 * and cancels when they match. A 200 or 201 reply stores the current level, so later tasks are
 * skipped until the level changes. Each reply that parses also writes FSFailedOSVersion to the
 * default SharedPreferences.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.payload.JsonHelper;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class OsModelTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private PreferenceStore settings;

    public OsModelTask(Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);
    }

    @Override
    protected void onPreExecute() {

        //Only if we suspect that OS version is same
        if (settings.getOsVersion() == android.os.Build.VERSION.SDK_INT) {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        return sendOsModel(params);
    }

    @Override
    protected void onCancelled() {
        Logger.log(1, "OS Version is the same, cancelling update");
    }

    @Override
    protected void onPostExecute(String response) {
        handleOsModelResponse(response);
    }

    protected String sendOsModel(Object... params) {
        if (!isCancelled()) {
            WebClient client = new WebClient();
            // The label is what gets sent, but the value compared in onPreExecute is the numeric
            // level saved on success.
            String payload = JsonHelper.keyValueJson("os_model", settings.getOsVersionLabel());
            Logger.log(1, "Sending OS Model " + payload);

            return client.updateDevice(payload, settings.getDeviceUniqueId(), settings.getAuthToken());

        } else {
            return null;
        }
    }

    protected void handleOsModelResponse(String response) {
        Log.i("TorromexSDK", "Update OS Model");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                String status = (String) json.get("code");

                if (status.equals("201") || status.equals("200")) {
                    settings.setOsVersion(android.os.Build.VERSION.SDK_INT);
                    setOsFailed(false);
                } else {
                    setOsFailed(true);
                }

            } else {
                // A null reply counts as a failure and leaves the stored level unchanged, so the
                // next task sends again.
                setOsFailed(true);
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    private void setOsFailed(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedOSVersion", failed);
        editor.apply();
    }
}
