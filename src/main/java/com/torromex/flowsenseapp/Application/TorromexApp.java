/*
 * Holds the process-wide application object and the login token store. The store is created in the
 * constructor, but the static instance is only set in onCreate, so getInstance returns null until
 * onCreate has run. On startup it installs the SDK usage monitor and logs the two location
 * permission check results. It then registers a push listener that ignores received pushes and,
 * when a push is opened, logs its "af" bundle value and its payload.
 */
package com.torromex.flowsenseapp.Application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torromex.flowsenseapp.storage.LoginTokenStore;
import com.torromex.flowsensesdk.PushNotification.NotificationData;
import com.torromex.flowsensesdk.PushNotification.PushNotificationListener;
import com.torromex.flowsensesdk.PushNotification.PushNotificationManager;
import com.torromex.flowsensesdk.session.AppUsageMonitor;

public class TorromexApp extends Application {
    /**
     * Set in onCreate rather than the constructor, so callers that run before onCreate get null.
     */
    private static TorromexApp instance;
    private LoginTokenStore session;

    public static synchronized TorromexApp getInstance() {
        return instance;
    }

    public TorromexApp() {
        // Created at construction, so getSession already works before onCreate runs.
        session = new LoginTokenStore();
    }

    public LoginTokenStore getSession() {
        return session;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        AppUsageMonitor.install(this);

        Context context = getApplicationContext();
        // Logs the raw check result, where PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1.
        Log.i("TorromexSDK", "Coarse: "+ ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
        Log.i("TorromexSDK", "Fine: "+ ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));

        PushNotificationListener listener = new PushNotificationListener() {
            @Override
            public void onPushReceived(NotificationData info) {
            }
            @Override
            public void onPushOpened(NotificationData info) {
                try {
                    // A non-String "af" value throws ClassCastException, which is logged by the
                    // catch below instead of ending the callback.
                    String deepLinkData = (String) info.toBundle().get("af");
                    Log.e("TorromexSDK", deepLinkData);
                } catch (Exception e){
                    Log.e("TorromexSDK", e.toString());
                }
                Log.e("TorromexSDK", info.getPayload().toString());
            }
        };

        PushNotificationManager.getInstance().setListener(listener);
    }
}
