/*
 * Builds the JSON bodies for location and check-in payloads with org.json's JSONStringer. Each
 * method logs any error and returns "" if building throws. The two check-in builders share one
 * layout: an "actions" object mapping each key to an array of its strings, then coordinates,
 * timestamp, device fields from PreferenceStore and a duration.
 */
package com.torromex.flowsensesdk.payload;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.store.EventStore;
import com.torromex.flowsensesdk.store.LastLocation;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONStringer;

public class CheckinJson {

    /**
     * Coordinates are written as strings through String.valueOf, so 12.5 becomes "12.5", while the
     * timestamp keeps the type that getEnd returns.
     */
    public String buildLocationJson(EventStore eventStore) {
        JSONStringer json = new JSONStringer();
        String result = "";
        try {
            json.object()
                .key("lat").value(String.valueOf(eventStore.getLatitude()))
                .key("lon").value(String.valueOf(eventStore.getLongitude()))
                .key("timestamp").value(eventStore.getEnd())
                .endObject();

            result = json.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        return result;
    }

    /**
     * A null latitude or longitude becomes the text "null", because String.valueOf(Object) is
     * used.
     */
    public String buildLocationJsonFromStrings(String latitude, String longitude, String timestamp) {
        JSONStringer json = new JSONStringer();

        String result = "";
        try {
            json.object()
                .key("lat").value(String.valueOf(latitude))
                .key("lon").value(String.valueOf(longitude))
                .key("timestamp").value(timestamp)
                .endObject();

            result = json.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }
        return result;
    }

    /**
     * Unlike the location builders, lat and lon are written as numbers here. JSONStringer rejects
     * NaN or infinite doubles, which sends the call to the catch and returns "". Duration and
     * timestamp are passed through as given.
     */
    public String buildCheckinJson(HashMap<String, ArrayList<String>> uuids,
                                   double latitude,
                                   double longitude,
                                   int duration,
                                   String timestamp,
                                   Context context) {

        PreferenceStore prefs = PreferenceStore.getInstance(context);
        JSONStringer json = new JSONStringer();

        String result = "";
        try {
            JSONStringer object = json.object();
            object.key("actions").object();

            // Action keys come out in the HashMap's iteration order, which is not guaranteed.
            for (String key : uuids.keySet()) {
                object.key(key).value(new JSONArray(uuids.get(key)));
            }

            object.endObject()
                  .key("lat").value(latitude)
                  .key("lon").value(longitude)
                  .key("timestamp").value(timestamp)
                  .key("os_model").value(prefs.getOsVersionLabel())
                  .key("partner_user_id").value(prefs.getPartnerUserId())
                  .key("push_token").value(prefs.getPushToken())
                  .key("duration").value(duration)
                  .endObject();

            result = object.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        // Logged even when building failed and the result is "".
        Log.i("TorromexSDK", "Sending Checkin");

        return result;
    }

    /**
     * Computes the duration itself instead of taking it as a parameter, takes the timestamp from
     * LastLocation and reads lat and lon from the EventStore.
     */
    public String buildCheckinJsonForLocation(HashMap<String, ArrayList<String>> uuids,
                                              EventStore data,
                                              Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        LastLocation lastLocation = LastLocation.getInstance();

        long duration = 0;
        long checkInTime = preferenceStore.getCheckInFirst();
        long now = lastLocation.getTimeMillis(context);

        Logger.log(1, "Checkin: " + checkInTime);

        // A stored first check-in of 0 means there is none, which leaves duration at 0. Otherwise
        // the duration is whole seconds: now 1,000,000 ms and first check-in 940,000 ms give 60.
        if (checkInTime != 0)
            duration = (now - checkInTime) / 1000;

        JSONStringer json = new JSONStringer();

        String result = "";
        try {
            JSONStringer object = json.object();
            object.key("actions").object();

            for (String key : uuids.keySet()) {
                object.key(key).value(new JSONArray(uuids.get(key)));
            }

            object.endObject()
                    .key("lat").value(data.getLatitude())
                    .key("lon").value(data.getLongitude())
                    .key("timestamp").value(lastLocation.getDate(context))
                    .key("os_model").value(preferenceStore.getOsVersionLabel())
                    .key("partner_user_id").value(preferenceStore.getPartnerUserId())
                    .key("push_token").value(preferenceStore.getPushToken())
                    .key("duration").value(duration)
                    .endObject();

            result = object.toString();
        } catch (Exception e) {
            Log.e("TorromexSDK", e.toString());
        }

        Log.i("TorromexSDK", "Sending Checkin");

        return result;
    }
}
