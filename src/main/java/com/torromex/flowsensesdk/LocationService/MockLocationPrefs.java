package com.torromex.flowsensesdk.LocationService;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Switch that lets mock (test) locations through to geofence processing.
 */
public class MockLocationPrefs {

    /**
     * Reads "FSAllowMockLocation" from the default SharedPreferences; false unless it was set.
     */
    public static boolean isAllowMockLocation(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FSAllowMockLocation", false);
    }
}
