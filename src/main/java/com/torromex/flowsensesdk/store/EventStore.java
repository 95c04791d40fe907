/*
 * Keeps the state of one event in the app's default SharedPreferences, with each value under its
 * own key: the ongoing flag, point count, sigma, start and end timestamps, accumulated time and
 * coordinates. Every caller shares one process-wide instance, created on the first getInstance
 * call with the application context. Each getter reads the stored value afresh and each setter
 * writes through with apply(), so values survive restarts. Start and end are kept as strings, and
 * getDurationSeconds parses them with the pattern "yyyy-MM-dd HH:mm:ss Z", so callers must store
 * them in that form.
 */
package com.torromex.flowsensesdk.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.logging.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides access to the state of the current event stored in {@link android.content.SharedPreferences}.
 */
public class EventStore {

    private static EventStore instance = null;
    /**
     * Holds the application context passed by getInstance, so the singleton does not keep an
     * activity alive.
     */
    private Context context;
    /**
     * In-memory copy of the last count written by setPoints or addPoint; getPoints reads the
     * stored value, not this field.
     */
    private int points;

    private EventStore(Context context) {
        points = 0;
        this.context = context;
    }

    public static synchronized EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * The value is stored as a float, so a sigma read back carries only float precision.
     */
    public double getSigma() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getFloat("FSEventSigma", 0.0f);
    }

    public void setSigma(double sigma) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("FSEventSigma", (float) sigma);
        editor.apply();
    }

    /**
     * Clears only the ongoing flag and the point count; sigma, timestamps, accumulated time and
     * coordinates keep their stored values.
     */
    public void reset() {
        setOngoing(false);
        setPoints(0);
    }

    /*-----
    /  Ongoing flag
    /-------*/
    public void setOngoing(boolean isOngoing) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("FSEventOngoing", isOngoing);
        editor.apply();
    }

    public boolean isOngoing() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("FSEventOngoing", false);
    }

    /*-----
    /  Event points
    /-------*/

    public void setPoints(int points) {
        this.points = points;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("EventPoints", points);
        editor.apply();
    }

    public int getPoints() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("EventPoints", 0);
    }

    public void addPoint() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Increments the persisted count rather than the field, so it builds on whatever was last
        // stored; with 4 stored, 5 is written.
        points = preferences.getInt("EventPoints", 0) + 1;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("EventPoints", points);
        editor.apply();
    }

    /*-----
    /  Event accumulated longtime
    /-------*/
    public void setLongTime(long longTime) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("FSEventLongTime", longTime);
        editor.apply();
    }

    public long getLongTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong("FSEventLongTime", 0L);
    }
    /*-----
    /  Event start date
    /-------*/

    public void setStart(String startDate) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("FSEventStart", startDate);
        editor.apply();
    }

    public String getStart() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("FSEventStart", null);
    }

    /*-----
    /  Event end date
    /-------*/

    public void setEnd(String endDate) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("FSEventEnd", endDate);
        editor.apply();
    }

    public String getEnd() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("FSEventEnd", null);
    }

    /*-----
    /  Event duration in seconds
    /-------*/

    public long getDurationSeconds(){

        // Stays -1 when either timestamp is missing or does not match the pattern, because parse
        // throws and the catch leaves the result untouched.
        long result = -1;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());

            Date startDate = dateFormat.parse(getStart());
            Date endDate = dateFormat.parse(getEnd());

            // The millisecond difference is divided by 1000 with integer division, so a gap of
            // 90,500 ms yields 90; an end earlier than the start gives a negative count.
            result = (endDate.getTime() - startDate.getTime()) / 1000;
        } catch (Exception ex) {
            // Failures are reported and logged, not rethrown, so callers see only the -1 result.
            ErrorReporter.reportError(context, ex);
            Log.e("TorromexSDK", ex.toString());
        }

        return result;
    }

    /*-----
    /  Event latitude of current location
    /-------*/
    public double getLatitude() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Coordinates are narrowed to float on write, which keeps about seven significant digits;
        // 0.0 is returned when nothing was stored.
        return preferences.getFloat("FSEventLatitude", 0.0f);
    }

    public void setLatitude(double latitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("FSEventLatitude", (float) latitude);
        editor.apply();
    }

    /*-----
    /  Event longitude of current location
    /-------*/
    public double getLongitude() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getFloat("FSEventLongitude", 0.0f);
    }

    public void setLongitude(double longitude) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat("FSEventLongitude", (float) longitude);
        editor.apply();
    }
}
