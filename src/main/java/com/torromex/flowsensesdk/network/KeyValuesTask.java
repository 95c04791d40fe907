/*
 * Sends a caller-supplied payload as a device update, and on a 200 or 201 reply runs
 * KeyValueSyncer.sync against the shared KeyValueDatabase. Unlike the other update tasks here, it
 * has no cancel check and writes no failure flag, so a failed or null reply is only logged.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.keyvalue.KeyValueDatabase;
import com.torromex.flowsensesdk.keyvalue.KeyValueSyncer;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValuesTask extends AsyncTask<String, Void, String> {

    private Context context;
    private PreferenceStore settings;
    private String payload;

    public KeyValuesTask(Context context) {
        settings = PreferenceStore.getInstance(context);
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        return sendKeyValues(params);
    }

    @Override
    protected void onPostExecute(String response) {
        handleKeyValuesResponse(response);
    }

    protected String sendKeyValues(String... params) {
        WebClient client = new WebClient();
        // params[0] must be the ready-made payload; calling execute with no argument makes this
        // line throw on the background thread.
        payload = params[0];
        return client.updateDevice(payload, settings.getDeviceUniqueId(), settings.getAuthToken());
    }

    protected void handleKeyValuesResponse(String response) {
        Log.i("TorromexSDK", "Update Key Values");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json =  new JSONObject(response);
                String status = (String) json.get("code");

                // Any other code, a null reply or unparsable JSON leaves the syncer untouched.
                // When sync does run, it runs on the main thread inside onPostExecute.
                if (status.equals("201") || status.equals("200")) {
                    KeyValueSyncer syncer = KeyValueSyncer.getInstance(KeyValueDatabase.getInstance(context));
                    syncer.sync();
                }
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }
}
