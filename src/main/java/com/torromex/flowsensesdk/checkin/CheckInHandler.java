/*
 * Each of the eight callbacks sends one named event through EventTracker with a single timestamp
 * property; nothing is stored or checked here.
 */
package com.torromex.flowsensesdk.checkin;

import android.content.Context;

import com.torromex.flowsensesdk.events.EventTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Records home and work transitions as events. Entered/exited come from local geofence
 * processing, check-in/departure from the server's answers.
 */
public class CheckInHandler {

    private final Context context;

    public CheckInHandler(Context context) {
        this.context = context;
    }

    public void onHomeEntered() {
        record("home_entered");
    }

    public void onWorkEntered() {
        record("work_entered");
    }

    public void onHomeExited() {
        record("home_exited");
    }

    public void onWorkExited() {
        record("work_exited");
    }

    public void onHomeCheckIn() {
        record("home_checkin");
    }

    public void onWorkCheckIn() {
        record("work_checkin");
    }

    public void onHomeDeparture() {
        record("home_departure");
    }

    public void onWorkDeparture() {
        record("work_departure");
    }

    private void record(String eventName) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        // Locale.US keeps the digits ASCII. The timestamp is local time with its zone offset,
        // separate from the time EventTracker adds itself.
        properties.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date()));
        // A new tracker is created per event; failures are reported inside it, not thrown here.
        new EventTracker().trackEvent(context, eventName, properties);
    }
}
