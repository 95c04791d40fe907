/*
 * Sends a new partner user ID to the server as a device update and tracks failures in
 * SecurePreferences, so FailedRequestsRetrier can resend the same value. onPreExecute decides
 * whether the request runs. On an unregistered device it marks the value failed and cancels, and
 * an ID equal to the stored one also cancels. A 200 or 201 response saves the ID as sent and
 * clears the failure mark, while a null response or other code marks it failed.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.payload.JsonHelper;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePartnerUserIdTask extends AsyncTask<Object, Object, String> {

    private Context context;

    private PreferenceStore settings;

    /**
     * Set only in onPreExecute, so onCancelled can tell which of the two reasons stopped the task.
     */
    private boolean deviceNotRegistered = false;

    private String partnerUserId;

    public UpdatePartnerUserIdTask(Context context, String partnerUserId) {

        this.context = context;
        this.settings = PreferenceStore.getInstance(context);
        this.partnerUserId = partnerUserId;
    }

    @Override
    protected String doInBackground(Object... objects) {

        String responseString = null;

        if (!isCancelled()) {

            WebClient webClient = new WebClient();
            String json = JsonHelper.keyValueJson("partner_user_id", partnerUserId);
            Logger.log(1,"Partner User ID " + json);
            responseString = webClient.updateDevice(json, settings.getDeviceUniqueId(), settings.getAuthToken());
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String receivedString) {
        handleResponse(receivedString);
     }

    protected void onPreExecute() {

        // With no persona UUID yet, the ID is stored for resend. RegisterDeviceTask's successful
        // registration later runs the retrier, which sends it.
        boolean deviceNotRegistered = settings.getPersonaUuid() == null;

        if (deviceNotRegistered) {
            markFailed(true);
            this.deviceNotRegistered = true;
        } else if (!settings.getPartnerUserId().equals(partnerUserId)) {
            return;
        }

        cancel(true);
    }

    @Override
    protected void onCancelled() {

        String cancellationMessage;

        if (this.deviceNotRegistered) {
            cancellationMessage = "Device is not registered yet, sending PUID later";
        } else {
            cancellationMessage = "PartnerUserID is the same, cancelling update";
        }

        Log.i("TorromexSDK",cancellationMessage);
    }

    protected void handleResponse(String receivedString) {
        Log.i("TorromexSDK","Update Partner User ID");
        Logger.log(1,"" + receivedString);
        try {
            if (receivedString != null) {

                JSONObject jsonObject = new JSONObject(receivedString);
                String status = (String) jsonObject.get("code");

                if (status.equals("201") || status.equals("200")) {
                    settings.setPartnerUserIdSaved(partnerUserId);
                    markFailed(false);
                    return;
                }
            }

            // Reached for a null response or non-success code. A malformed body throws below
            // instead and leaves the mark as it was.
            markFailed(true);

        } catch (JSONException e) {
            Log.e("TorromexSDK", e.toString());
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
    }

    // marca que o send puid falhou e guarda o valor que requisicao falhou
    // caso seja necessário reenviar será reenviando o valor que tinha falhado
    private void markFailed(boolean failed) {

        SecurePreferences.putBoolean("FSFailedPartnerUserID", failed, context);

        // The failed value is kept so a resend posts the same ID that failed. Success clears it,
        // so the retrier's null check starts nothing.
        if (failed) {
            SecurePreferences.putStringAndClearLegacy("FSPUIDResend", partnerUserId, context);
        } else {
            SecurePreferences.putStringAndClearLegacy("FSPUIDResend", null, context);
        }
    }

}
