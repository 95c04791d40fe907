/*
 * Serializes four groups of partner tags into one nested JSON object with JSONStringer. It walks
 * the groups in a fixed order and closes each one before opening the next.
 */
package com.torromex.flowsensesdk.payload;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

public class PartnerTagsJson {

    /**
     * Produces
     * {"partner_tags":{"key_values":{},"key_booleans":{},"key_numbers":{},"key_dates":{}}}. All
     * four groups must be present, and values must be String, Boolean, Double and String
     * respectively. Returns "" if building fails.
     */
    public String buildPartnerTagsJson(HashMap<String, HashMap<String, Object>> partnerTags) {
        JSONStringer json = new JSONStringer();

        // Fetched outside the try but only dereferenced inside it, so a missing key_values group
        // still ends in the catch.
        HashMap<String, Object> keyValues = partnerTags.get("key_values");

        try {
            JSONStringer object = json.object().key("partner_tags")
                                              .object()
                                              .key("key_values")
                                              .object();

            for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
                object.key(entry.getKey()).value((String) entry.getValue());
            }

            object.endObject().key("key_booleans").object();

            for (Map.Entry<String, Object> entry : partnerTags.get("key_booleans").entrySet()) {
                object.key(entry.getKey()).value((Boolean) entry.getValue());
            }

            object.endObject().key("key_numbers").object();

            for (Map.Entry<String, Object> entry : partnerTags.get("key_numbers").entrySet()) {
                // The cast needs a Double: an Integer tag such as 5 throws ClassCastException, and
                // the whole result becomes "".
                object.key(entry.getKey()).value((Double) entry.getValue());
            }

            object.endObject().key("key_dates").object();

            for (Map.Entry<String, Object> entry : partnerTags.get("key_dates").entrySet()) {
                object.key(entry.getKey()).value((String) entry.getValue());
            }

            // Closes key_dates, then partner_tags, then the outer object.
            object.endObject().endObject().endObject();

        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
            return "";
        }

        return json.toString();
    }
}
