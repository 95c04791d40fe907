package com.torromex.flowsensesdk.PushNotification.FCM;

import android.os.Handler;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM callbacks: refreshed tokens are uploaded, and each message's data map goes to
 * PushMessageHandler.
 */
public class FSFirebaseService extends FirebaseMessagingService {

  /**
   * Called when the push token is refreshed. Uploads the new token to the server from the main
   * thread.
   */
  @Override
  public void onNewToken(final String token) {
    try {
      // AsyncTask.execute must be called on the main thread, so the upload is posted to the main
      // looper.
      Handler mainHandler = new Handler(this.getApplicationContext().getMainLooper());
      // Update Push token server-side
      mainHandler.post(new Runnable() {
        @Override
        public void run () {
          new PushTokenUploader(getApplicationContext(), token).execute();
        }
      });
      Logger.log(1, "Refreshed push token: " + token);
    } catch (Exception e) {
      // If posting the upload fails, the error is only reported and logged.
      ErrorReporter.reportError(getApplicationContext(), e);
      Log.e("TorromexSDK", "Error retrieving token" + e.toString());
      e.printStackTrace();
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage pushMessage) {
    Map<String, String> messageData = pushMessage.getData();
    // All work happens in the constructor; the instance is not kept.
    new PushMessageHandler(this.getApplicationContext(), messageData);
  }
}
