/*
 * Records the last reported location. Latitude, longitude, a millisecond timestamp and a formatted
 * date string are persisted in the default SharedPreferences, while accuracy lives only in the
 * singleton's fields. The latitude and longitude setters also keep an in-memory copy, which
 * toString uses. Getters read storage with fallbacks of "0.0", 0 and a fixed epoch string, and
 * each persisted accessor takes a Context because the singleton holds none.
 */
package com.torromex.flowsensesdk.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.logging.ErrorReporter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stores the last reported location.
 */
public class LastLocation implements Serializable {

    private static LastLocation instance = null;

    /**
     * In-memory copy used only by toString; it is null until setLatitude runs in this process,
     * even when a value is already stored.
     */
    private String latitude;

    private String longitude;
    /**
     * Not persisted, so the value is lost when the process ends.
     */
    private float accuracy;


    public static synchronized LastLocation getInstance() {
        if (instance == null) {
            instance = new LastLocation();
        }

        return instance;
    }


    public String getLatitude(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept as a string, so the exact text given to setLatitude comes back unchanged.
        return preferences.getString("FSLocationLat", "0.0");
    }

    public void setLatitude(String latitude, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("FSLocationLat", latitude);
        editor.apply();

        this.latitude = latitude;
    }

    public String getLongitude(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("FSLocationLon", "0.0");
    }

    public void setLongitude(String longitude, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("FSLocationLon", longitude);
        editor.apply();

        this.longitude= longitude;

    }

    public void setAccuracy(float accuracy) {
        this.accuracy= accuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }
    public void ignore(int interval) {
        // ignore
    }

    public String getDate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback follows the same pattern that saveDate writes, so readers of this key see
        // one format even before any save.
        return preferences.getString("FSLocationDate", "1970-01-01 00:00:00 Z");
    }

    public long getTimeMillis(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong("FSLocationLongTime", 0L);
    }

    public void setTimeMillis(long value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("FSLocationLongTime", value);
        editor.apply();
    }


    public void formatTimeOfDay(Long timeMillis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        dateFormat.format(timeMillis);
    }

    /**
     * Formats the millisecond time in the default time zone, parses the text and formats it again;
     * if that round trip throws, the error is reported and an empty string is stored in place of
     * the date.
     */
    public void saveDate(Long date, Context context) {
        String formattedDate = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        dateFormat.setTimeZone(TimeZone.getDefault());

        try {
            Date parsedDate = dateFormat.parse(dateFormat.format(date));
            formattedDate = dateFormat.format(parsedDate);
        } catch (Exception ex) {
           ErrorReporter.reportError(context, ex);
           Log.e("TorromexSDK", ex.toString());
        }
        // store formatted date
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("FSLocationDate", formattedDate);
        editor.apply();
    }

    @Override
    public String toString() {
        // Appends a degree sign to each coordinate, printing "null" for one not set in this
        // process.
        return latitude + "\u00ba / " + longitude + "\u00ba";
    }
}
