package com.torromex.flowsensesdk.presence;

import android.content.Context;

import com.torromex.flowsensesdk.store.PreferenceStore;

/**
 * Responsible for retrieving presence data out of the persistent storage.
 */
public class PresenceChecker {

    public PresenceChecker(Context context) {
        context.getApplicationContext();
    }

    /**
     * Check home presence.
     * @return True if the user is currently inside the home geofence.
     */
    public boolean isAtHome(Context context) {
        // Reads the shared store on every call, so the answer follows the last saved geofence
        // name, not state held by this object.
        return PreferenceStore.getInstance(context).isInsideHome();
    }

    /**
     * Check work presence.
     * @return True if the user is currently inside the work geofence.
     */
    public boolean isAtWork(Context context) {
        // True only when the stored geofence name is exactly "work"; see
        // PreferenceStore.isInsideWork.
        return PreferenceStore.getInstance(context).isInsideWork();
    }
}
