/*
 * Tells the server whether notifications are enabled for the app, as a push_enabled device update,
 * and caches the reported value in PreferenceStore on success. The value is read once, in the
 * constructor, so the task reports the state at the time it was created.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.payload.JsonHelper;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PushEnabledTask extends AsyncTask<String, Void, String> {

    private PreferenceStore settings;
    private boolean pushEnabled;

     public PushEnabledTask(Context context) {
        settings = PreferenceStore.getInstance(context);
        pushEnabled = TorromexSdk.areNotificationsEnabled(context);
    }

    @Override
    protected void onPreExecute() {

        //Only if notifications have changed or we suspect that we are not registered
        if((settings.isPushEnabled() == pushEnabled) || (settings.getPersonaUuid() == null)) {
            cancel(true);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return sendPushEnabled(params);
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "Push state is the same or device not registered, cancelling");
    }

    @Override
    protected void onPostExecute(String response) {
        handlePushEnabledResponse(response);
    }

    protected String sendPushEnabled(String... params) {
        if (!isCancelled()) {
            WebClient client = new WebClient();
            Log.i("TorromexSDK", "Push notifications enabled: " + pushEnabled);
            return client.updateDevice(JsonHelper.keyBooleanJson("push_enabled", pushEnabled), settings.getDeviceUniqueId(), settings.getAuthToken());

        } else {
            return null;
        }
    }

    protected void handlePushEnabledResponse(String response) {
        Log.i("TorromexSDK", "Update Push Enabled");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                String status = (String) json.get("code");

                // Only success updates the cached value. Other codes, null replies and parse
                // errors are logged and leave the value as it was.
                if (status.equals("201") || status.equals("200")) {
                    settings.setPushEnabled(pushEnabled);
                }
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }
}
