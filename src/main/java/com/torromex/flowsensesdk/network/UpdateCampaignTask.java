/*
 * Asks the server for the current campaign and persona ids by sending an empty device update, then
 * resets local geofence state from the reply. On a 200 or 201 reply it stores a changed campaign
 * id with its persona id, deletes every stored geofence, zeroes FSLastModifiedInsert and starts
 * UpdateGeofencesTask. Each reply that parses writes FSFailedUpdateCampaign. A ClassCastException
 * from a field that is not a string goes to ErrorReporter, and nothing is written.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * DATA: Campaign and Torromex UUID from the server
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 */
public class UpdateCampaignTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private PreferenceStore settings;

    public UpdateCampaignTask(Context context) {
        settings = PreferenceStore.getInstance(context);
        this.context = context;
    }

    @Override
    protected String doInBackground(Object... params) {
        return sendCampaignRequest(params);
    }

    @Override
    protected void onPostExecute(String response) {
        handleCampaignResponse(response);
    }

    /**
     * The payload is empty. Only the reply matters; handleCampaignResponse reads campaign_uuid and
     * torromex_uuid from it.
     */
    protected String sendCampaignRequest(Object... params) {
        WebClient client = new WebClient();

        return client.updateDevice("", settings.getDeviceUniqueId(), settings.getAuthToken());
    }

    protected void handleCampaignResponse(String response) {


        Log.i("TorromexSDK", "Update Campaign");
        Logger.log(1, "" + response);

        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                // A missing code, campaign_uuid or torromex_uuid throws JSONException, which is
                // only logged: no geofences are deleted and the failure flag keeps its previous
                // value.
                String status = (String) json.get("code");

                if (status.equals("201") || status.equals("200")) {
                    String campaignId = (String) json.get("campaign_uuid");
                    String personUuid = (String) json.get("torromex_uuid");

                    // The persona id is stored only when the campaign id changes, so a new
                    // torromex_uuid under an unchanged campaign is not kept.
                    if (!campaignId.equals(settings.getCampaignId())) {
                        settings.setCampaignId(campaignId);
                        settings.setPersonaUuid(personUuid);
                    }

                    //Clean up existing geofences
                    GeofenceDao.getInstance(GeofenceDatabase.getInstance(context)).deleteAll();

                    //Force geofence update
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    // apply updates the in-memory preferences at once, so the zero is visible
                    // before setCampaignFailed(false) starts the geofence task.
                    editor.putLong("FSLastModifiedInsert", 0);
                    editor.apply();

                    setCampaignFailed(false);
                } else {
                    setCampaignFailed(true);
                }
            } else {
                setCampaignFailed(true);
            }
        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
            Log.e("TorromexSDK", e.toString());
        }
    }

    private void setCampaignFailed(boolean failed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSFailedUpdateCampaign", failed);
        editor.apply();

        if (!failed) {
            // Started from onPostExecute on the main thread, and only on success, so a failed
            // reply neither clears nor refreshes geofences.
            new UpdateGeofencesTask(context).execute();
        }
    }
}
