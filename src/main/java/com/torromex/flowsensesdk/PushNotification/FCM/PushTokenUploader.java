/*
 * Uploads a push token to the server as an AsyncTask and records the outcome. onPreExecute cancels
 * the task when there is no persona UUID or when the stored token already equals the new one.
 * Otherwise doInBackground sends the token JSON, and onPostExecute treats a "200" or "201" code as
 * success. Success stores the token and clears FSFailedPushToken; failure, or a cancel with no
 * persona, sets that flag and saves the token under FSPTResend.
 */
package com.torromex.flowsensesdk.PushNotification.FCM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.network.WebClient;
import com.torromex.flowsensesdk.payload.PushTokenJson;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONObject;

public class PushTokenUploader extends AsyncTask {
  private PreferenceStore settings;
  private Context appContext;
  private String token;
  /**
   * Notification permission state is captured at construction and sent with the token, so a change
   * made after the task is built is not sent.
   */
  private boolean sendEnabled;

  public PushTokenUploader(Context context, String tokenString) {
    this.appContext = context;
    this.settings = PreferenceStore.getInstance(appContext);
    this.token = tokenString;
    this.sendEnabled = TorromexSdk.areNotificationsEnabled(this.appContext);
  }

  /**
   * Writes the flag to default SharedPreferences. The token is saved to secure preferences only on
   * failure, so success leaves any saved FSPTResend value in place.
   */
  private void markTokenFailed(boolean failed) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean("FSFailedPushToken", failed);
    edit.apply();
    if (failed) {
      SecurePreferences.putStringAndClearLegacy("FSPTResend", this.token, this.appContext);
    }
  }

  protected String sendTokenToServer(Object... params) {
      if (!isCancelled()) {
        WebClient webClient = new WebClient();
        // build push token json
        PushTokenJson pushTokenJson = new PushTokenJson();
        String jsonString = pushTokenJson.buildPushTokenJson(token, sendEnabled);

        Logger.log(1, "Send push token to server " + jsonString);

        // send http request
        return webClient.updateDevice(jsonString, settings.getDeviceUniqueId(),
                settings.getAuthToken());
      }

      return null;
  }

  protected void handleUploadResponse(String response) {
    try {
      boolean responseSuccess = false;
      if (response != null) {
        JSONObject json = new JSONObject(response);
        // A null response counts as failure. "code" must be a string: a numeric code makes the
        // cast throw, which is reported and logged, and then no flag is written.
        String code = (String) json.get("code");
        if (code.equals("201") || code.equals("200")) {
          responseSuccess = true;
        }
      }
      if (responseSuccess) {
        settings.setSentTokenToServer(true);
        settings.setPushToken(token);
        markTokenFailed(false);
      } else {
        markTokenFailed(true);
      }
    } catch (Exception e) {
      ErrorReporter.reportError(this.appContext, e);
      Log.e("TorromexSDK", "Error updating push token to server " + e.toString());
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return sendTokenToServer(params);
  }

  @Override
  protected void onCancelled() {
    // Only a missing persona marks the token as failed; a duplicate token cancels without writing
    // anything.
    if (settings.getPersonaUuid() == null) {
      markTokenFailed(true);
    }
    Log.i("TorromexSDK", "Push token is the same, cancelling update");
  }

  @Override
  protected void onPostExecute(Object response) {
    handleUploadResponse((String) response);
  }

  @Override
  protected void onPreExecute() {
    // && binds tighter than ||, so the task cancels when the persona UUID is null, or when a
    // stored token exists and equals the new one. Cancelling here skips doInBackground, and
    // AsyncTask then calls onCancelled instead of onPostExecute.
    if (settings.getPersonaUuid() == null || settings.getPushToken() != null && settings.getPushToken().equals(token)) {
      this.cancel(true);
    }
  }
}
