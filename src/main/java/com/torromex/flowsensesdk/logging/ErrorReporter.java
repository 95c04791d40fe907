package com.torromex.flowsensesdk.logging;

import android.content.Context;
import android.util.Log;

import com.torromex.flowsensesdk.store.PreferenceStore;

/**
 * Reports errors caught inside the SDK. Reporting is on unless
 * {@link PreferenceStore#setSentryAllowed(boolean)} turned it off.
 */
public class ErrorReporter {

    /**
     * Writes the error with its stack trace to the log. Never throws, so it is safe inside any
     * catch block.
     */
    public static void reportError(Context context, Exception e) {
        try {
            if (context != null && !PreferenceStore.getInstance(context).isSentryAllowed()) {
                return;
            }
            Log.e("TorromexSDK", "Reported error: " + e, e);
        } catch (Exception ignore) {
            // Reporting must never fail the caller.
        }
    }
}
