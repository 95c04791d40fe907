/*
 * Static helpers that build single-level JSON objects with JSONStringer. Each one logs any error
 * and returns "" if building throws, as happens when the key is null.
 */
package com.torromex.flowsensesdk.payload;

import android.util.Log;

import org.json.JSONStringer;

public class JsonHelper {

    public static String keyValueJson(String key, String value) {
        JSONStringer json = new JSONStringer();

        String result = "";
        try {
            json.object()
                .key(key).value(value)
                .endObject();

            result = json.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }

    /**
     * partner_user_id is appended only when non-null, so keyValuePartnerJson("a", "b", null)
     * yields {"a":"b"}.
     */
    public static String keyValuePartnerJson(String key, String value, String partnerUserID) {

        JSONStringer json = new JSONStringer();

        String result = "";
        try {
            JSONStringer object = json.object();

            object.key(key).value(value);

            if (partnerUserID != null) {
                object.key("partner_user_id").value(partnerUserID);
            }
            object.endObject();

            result = object.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }

    /**
     * The value is written as a JSON literal, e.g. {"k":true}, not as a string.
     */
    public static String keyBooleanJson(String key, boolean value) {
        JSONStringer json = new JSONStringer();

        String result = "";

        try {
            json.object()
                .key(key).value(value)
                .endObject();

            result = json.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        return result;
    }
}
