/*
 * Reports the SDK version to the server as an sdk_version device update, until one report succeeds
 * for the version string hardcoded in this class. The constructor compares that string with the
 * stored one and cancels at once when they match. A 200 or 201 reply stores the hardcoded string.
 * Each reply that parses writes FSFailedSDKVersion to the default SharedPreferences.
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

public class SdkVersionTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private PreferenceStore settings;

    public SdkVersionTask(Context context) {
        this.context = context;
        settings = PreferenceStore.getInstance(context);

        //Only if we suspect that SDK Version is same
        String sdkVersion = "4.0.4.9";
        if (sdkVersion.equals(settings.getStoredSdkVersion())) {
            // Cancelling before execute is allowed: doInBackground is then skipped, and
            // onCancelled runs rather than onPostExecute.
            this.cancel(true);
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        return sendSdkVersion(params);
    }

    @Override
    protected void onCancelled() {
        Log.i("TorromexSDK", "SDK Version is the same, cancelling update");
    }

    @Override
    protected void onPostExecute(String response) {
        handleSdkVersionResponse(response);
    }

    protected String sendSdkVersion(Object... params) {
        if (!isCancelled()) {
            WebClient client = new WebClient();
            // The value sent comes from settings.getSdkVersion(), while success stores the
            // hardcoded string that the constructor compares against.
            String payload = JsonHelper.keyValueJson("sdk_version", settings.getSdkVersion());
            Logger.log(1, "Sending SDK Version " + payload);

            return client.updateDevice(payload, settings.getDeviceUniqueId(), settings.getAuthToken());

        } else {
            return null;
        }
    }

    protected void handleSdkVersionResponse(String response) {
        Log.i("TorromexSDK", "Update SDK Version");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                String status = (String) json.get("code");

                if (status.equals("201") || status.equals("200")) {
                    settings.setStoredSdkVersion("4.0.4.9");
                    setSdkVersionFailed(false);
                } else {
                    setSdkVersionFailed(true);
                }

            } else {
                // A null reply marks failure and leaves the stored version alone, so the next task
                // is not cancelled and sends again.
                setSdkVersionFailed(true);
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.i("TorromexSDK", e.toString());
        }
    }

    private void setSdkVersionFailed(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedSDKVersion", failed);
        editor.apply();
    }
}
