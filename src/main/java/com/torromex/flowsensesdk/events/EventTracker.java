/*
 * Both public methods build the same record and differ only in its type field. The properties map
 * is copied into JSON. The device and persona ids come from PreferenceStore, the session id from
 * SecurePreferences and the time from the clock. The resulting string is logged and passed to
 * SendEventsTask, and any failure is reported with the event dropped.
 */
package com.torromex.flowsensesdk.events;

import android.content.Context;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.network.SendEventsTask;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Turns app and push events into JSON records and hands them to {@link SendEventsTask}.
 * <p>
 * A record looks like
 * {"type":"event","event":"name","properties":{...},"device_id":"...","persona_uuid":"...",
 * "session_id":"...","time":"2024-01-31 13:45:00 +0100"}. Missing ids are written as JSON null.
 */
public class EventTracker {

    /**
     * Records a regular event ("type":"event").
     */
    public void trackEvent(Context context, String name, Map<String, ?> properties) {
        track(context, name, properties, "event");
    }

    /**
     * Records a push related event ("type":"push"), such as a click or a dismissal.
     */
    public void trackPushEvent(Context context, String name, Map<String, ?> properties) {
        track(context, name, properties, "push");
    }

    private void track(Context context, String name, Map<String, ?> properties, String type) {
        try {
            JSONObject props = new JSONObject();
            // A null map gives an empty properties object.
            if (properties != null) {
                for (Map.Entry<String, ?> entry : properties.entrySet()) {
                    // JSONObject.put with a null value would remove the key, so nulls become
                    // JSONObject.NULL. A NaN or infinite number, or a null key, throws and drops
                    // the whole event.
                    props.put(entry.getKey(), orNull(entry.getValue()));
                }
            }

            PreferenceStore store = PreferenceStore.getInstance(context);
            // Locale.US keeps the digits ASCII whatever the device language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

            JSONObject record = new JSONObject();
            record.put("type", type);
            record.put("event", orNull(name));
            record.put("properties", props);
            record.put("device_id", orNull(store.getDeviceUniqueId()));
            record.put("persona_uuid", orNull(store.getPersonaUuid()));
            // A missing session id stays in the record as null.
            record.put("session_id", orNull(SecurePreferences.getString2("fsSessionID", null, context)));
            record.put("time", format.format(new Date()));

            String json = record.toString();
            Logger.log(1, "Tracking " + type + ": " + json);
            new SendEventsTask(context).execute(json);
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
