/*
 * Callbacks that receive a push as NotificationData when it arrives and when it is opened.
 */
package com.torromex.flowsensesdk.PushNotification;

public interface PushNotificationListener {
    void onPushReceived(NotificationData message);
    void onPushOpened(NotificationData message);
}
