/*
 * Stand-in for Google Play services' ad id service (the short-named entry point). Its ids stay
 * the same for an install: each is made once with UUID.randomUUID and kept in the app's
 * SharedPreferences. a() is the advertising id, b() a second stable id used as the partner uuid.
 * AdvertisingIdClient reads the same storage, so both give the same advertising id.
 */
package com.google.android.gms.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class a_2 {

    private static final String PREFS_NAME = "gms_ad_id_stand_in";
    private static final String KEY_ADVERTISING_ID = "advertising_id";
    private static final String KEY_SECOND_ID = "second_id";

    private final String advertisingId;
    private final String secondId;

    private a_2(String advertisingId, String secondId) {
        this.advertisingId = advertisingId;
        this.secondId = secondId;
    }

    public static a_2 a(Context context) {
        synchronized (a_2.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return new a_2(storedId(prefs, KEY_ADVERTISING_ID), storedId(prefs, KEY_SECOND_ID));
        }
    }

    private static String storedId(SharedPreferences prefs, String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /** The advertising id. */
    public String a() {
        return advertisingId;
    }

    /** The second stable id. */
    public String b() {
        return secondId;
    }
}
