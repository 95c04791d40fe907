/*
 * Holds one process-wide listener for push events and creates the SDK's two notification channels
 * on Android O and later. getInstance lazily creates the singleton under the class lock, while
 * createNotificationChannels is static and needs no instance. sendCallback stores the callback
 * receiver name in SecurePreferences.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torromex.flowsensesdk.secure.SecurePreferences;

public class PushNotificationManager {
    /**
     * Created on the first getInstance call; the synchronized method prevents two threads from
     * creating separate instances.
     */
    private static PushNotificationManager instance;
    /**
     * Null until setListener is called, so callers of getListener must handle null.
     */
    private PushNotificationListener listener;

    public static synchronized PushNotificationManager getInstance() {
        if(instance == null) {
            instance = new PushNotificationManager();
        }
        return instance;
    }

    /**
     * Does nothing below Android O. Each channel is created only when a lookup by its id returns
     * null, so repeated calls, such as one on every app start, do not recreate existing channels.
     */
    public static void createNotificationChannels(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                if(notificationManager.getNotificationChannel("com.torromex.flowsensesdk.notif_channel") == null) {
                    // Default channel, with the same id BasicNotificationTask uses when no channel
                    // is passed; high importance allows heads-up display.
                    NotificationChannel notifChannel = new NotificationChannel("com.torromex.flowsensesdk.notif_channel", "Default Channel", NotificationManager.IMPORTANCE_HIGH);

                    //show notification on locked screen.
                    notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    //vibrates when receiving push notification
                    notifChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notifChannel);
                }

                if(notificationManager.getNotificationChannel("com.torromex.flowsensesdk.carousel_channel") == null) {
                    // The carousel channel uses default importance, so its notifications can make
                    // sound but do not pop up on screen.
                    NotificationChannel notifChannel = new NotificationChannel("com.torromex.flowsensesdk.carousel_channel", "Carousel Notifications", NotificationManager.IMPORTANCE_DEFAULT);

                    //show notification on locked screen.
                    notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    //vibrates when receiving push notification
                    notifChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notifChannel);
                }
            }
        }
    }

    public void setListener(PushNotificationListener listener) {
        // Replaces any earlier listener; passing null clears it.
        this.listener = listener;
    }

    // stores the callback receiver name under "FSCallbackReceiver"
    public void sendCallback(String callbackReceiver, Context context) {
        SecurePreferences.putStringAndClearLegacy("FSCallbackReceiver", callbackReceiver, context);
    }


    public PushNotificationListener getListener() {
        return this.listener;
    }
}
