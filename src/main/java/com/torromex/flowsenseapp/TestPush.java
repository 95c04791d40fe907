package com.torromex.flowsenseapp;

import android.app.Activity;
import android.os.Bundle;

import com.torromex.flowsensesdk.PushNotification.FCM.PushMessageHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands a general push to the SDK the way the messaging service hands one over, so it shows as a
 * notification, then closes.
 */
public class TestPush extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Map<String, String> push = new HashMap<String, String>();
        push.put("is_torromex", "true");
        push.put("data", "{\"type\":0,\"push_uuid\":\"" + UUID.randomUUID() + "\"}");
        push.put("title", "Test push");
        push.put("small_message", "This is a test notification");
        new PushMessageHandler(getApplicationContext(), push);

        finish();
    }
}
