/*
 * Receives a broadcast carrying a serialized NotificationData and moves its carousel index one
 * step forward, or back when increment is false. It then rebuilds the notification through
 * PushNotificationTask, and any failure is only logged.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CarrousselClick extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            NotificationData obj = (NotificationData) intent.getSerializableExtra("notification");
            boolean forward = intent.getBooleanExtra("increment", true);
            if (forward){
                obj.advance();
            } else {
                obj.previous();
            }
            (new PushNotificationTask(obj, true, context)).execute();
        } catch (Exception e1) {
            Log.e("TorromexSDK", e1.toString());
        }
    }

}
