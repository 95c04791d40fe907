/*
 * Builds the {"push_token":…,"push_enabled":…} body with JSONStringer, writing the flag as a JSON
 * boolean; it logs any error and returns "" if building throws.
 */
package com.torromex.flowsensesdk.payload;

import android.util.Log;

import org.json.JSONStringer;

public class PushTokenJson {

    public String buildPushTokenJson(String pushToken, boolean enabled) {
        JSONStringer json = new JSONStringer();

        String result = "";
        try {
            json.object()
                .key("push_token").value(pushToken)
                .key("push_enabled").value(enabled)
                .endObject();

            result = json.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }
}
