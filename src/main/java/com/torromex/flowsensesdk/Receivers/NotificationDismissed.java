/*
 * Records a push_dismissed event when a push notification is dismissed. The event carries the
 * notification's push UUID and a local timestamp.
 */
package com.torromex.flowsensesdk.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torromex.flowsensesdk.events.EventTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class NotificationDismissed extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        Log.i("TorromexSDK", "Push notification was dismissed");

            //Store push dismissed
            HashMap<String, Object> properties = new HashMap<String, Object>();
            // If the extra is absent, String.valueOf stores the text "null", not a null value.
            properties.put("push_uuid", String.valueOf(intent.getStringExtra("push_uuid")));
            // 'Z' in the pattern writes the RFC 822 time zone offset
            properties.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date()));
            EventTracker eventTracker = new EventTracker();
            // The event name lets this event be told apart from other push events sent through
            // trackPushEvent.
            eventTracker.trackPushEvent(context, "push_dismissed", properties);

        }


}
