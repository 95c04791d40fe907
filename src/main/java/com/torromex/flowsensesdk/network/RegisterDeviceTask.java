/*
 * Registers the device with the server and, on success, stores the IDs the server returns and
 * starts follow-up work. doInBackground writes the SDK version, a fresh device ID and the
 * advertising values into PreferenceStore, then posts the device info JSON. onPostExecute hands
 * the raw response to handleRegistrationResponse. A 200 or 201 code starts a thread for Firebase
 * and push token setup, replays failed requests and sets a flag asking for POIs. onFinished runs
 * at the end whatever the outcome, so subclasses can hook completion.
 */
package com.torromex.flowsensesdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.PushNotification.FCM.PushTokenUploader;
import com.torromex.flowsensesdk.PushNotification.PushNotificationManager;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.payload.DeviceInfoJson;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDeviceTask extends AsyncTask<String, Void, String> {

    private Context context;

    private PreferenceStore settings;

    /**
     * Passed into the device info JSON; it stays null when the one-argument constructor is used.
     */
    private String oldAdvertisingId;

    public RegisterDeviceTask(Context context) {

        this.context = context;
        settings = PreferenceStore.getInstance(context);
    }

    public RegisterDeviceTask(Context context, String oldAdvertisingId) {

        this.context = context;
        settings = PreferenceStore.getInstance(context);
        this.oldAdvertisingId = oldAdvertisingId;
    }

    protected String registerDevice(String... params) {

        settings.setStoredSdkVersion("4.0.4.9");
        // A new random UUID is written on every registration, replacing any earlier device ID
        // before the post.
        settings.setDeviceUniqueId(UUID.randomUUID().toString());

        // Failure in either call is only logged, and registration still posts.
        try {
            settings.setAdvertisingId(com.google.android.gms.a.a.a_2.a(context).a());
            settings.setPartnerUuid(com.google.android.gms.a.a.a_2.a(context).b());
        } catch (Exception e) {
            Log.e("TorromexSDK",e.toString());
        }

        WebClient webClient = new WebClient();

        DeviceInfoJson deviceInfoJson = new DeviceInfoJson(context);

        String json = deviceInfoJson.buildDeviceInfoJson(oldAdvertisingId);

        Logger.log(1,"Registering device " + json);

        return webClient.postDevice(json, settings.getAuthToken());
    }

    @Override
    protected String doInBackground(String... params) {

        return registerDevice(params);
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String response) {

        handleRegistrationResponse(response);
     }

    protected void handleRegistrationResponse(String response) {

        // A null response skips all handling and goes straight to onFinished.
        if (response != null) {

            try {

                JSONObject jsonObject = new JSONObject(response);

                // get throws JSONException if "code" is absent, and the cast throws if the value
                // is not a string. Both are caught below, so the success path needs a string code
                // of "200" or "201".
                String status = (String) jsonObject.get("code");

                if (status.equals("201") || status.equals("200")) {

                    Log.i("TorromexSDK","Successfully registered device");

                    Logger.log(1,"Registered device: " + jsonObject.toString());

                    // A missing key among these three throws before the push thread and retrier
                    // start, though values already set above it keep their new values.
                    settings.setPartnerUuid((String) jsonObject.get("partner_uuid"));
                    // UpdateGeofencesTask and UpdatePartnerUserIdTask test the persona UUID stored
                    // here to decide whether the device is registered.
                    settings.setPersonaUuid((String) jsonObject.get("torromex_uuid"));
                    settings.setCampaignId((String) jsonObject.get("campaign_uuid"));

                    // Firebase setup and the token request block, so they run on their own thread,
                    // concurrently with the retrier started below.
                    Thread startPushThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Log.i("TorromexSDK","Initializing push service");

                            FirebaseApp.initializeApp(context.getApplicationContext());

                            try {
                                PushNotificationManager.createNotificationChannels(context.getApplicationContext());
                            } catch (Exception e) {
                                // If channel creation fails, the thread ends quietly and no token
                                // is requested or uploaded.
                                return;
                            }

                            try {
                                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                                String pushToken = instanceId.getToken("YOUR_FCM_SENDER_ID", "FCM");

                                Logger.log(1,"Torromex Push Token: " + pushToken);

                                // A null token is uploaded as an empty string rather than skipped.
                                if (pushToken == null) {
                                    pushToken = "";
                                }

                                PushTokenUploader pushTokenUploader = new PushTokenUploader(context, pushToken);
                                pushTokenUploader.execute();
                            } catch (Exception e) {
                                Log.e("TorromexSDK","Could not request token");
                                e.printStackTrace();
                            }

                        } // end thread run
                    }); // end thread

                    startPushThread.start();

                    new FailedRequestsRetrier().resendFailedRequests(context);

                    SecurePreferences.putBoolean("FSShouldRequestPOIs", true, context);

                } else {
                    Log.e("TorromexSDK", "Could not complete registration: " + response);
                }

            } catch (JSONException e) {
                Log.e("TorromexSDK", e.toString());
            } catch (Exception e) {
                ErrorReporter.reportError(context, e);
                Log.e("TorromexSDK", "Erro " + e.toString());
            }
        }

        // Runs after every response, including null and failed ones. Its exceptions are caught so
        // they cannot escape onPostExecute.
        try {
            this.onFinished();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TorromexSDK","Could not call onFinishedRunning");
        }
    }

    /**
     * Empty hook for subclasses, called once when response handling ends.
     */
    public void onFinished() {

    }
}
