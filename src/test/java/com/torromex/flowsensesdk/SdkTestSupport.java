/*
 * Base class that adds to ApiTestBase short paths to the SDK's preference stores, device
 * registration, location permission grants, pending JobScheduler jobs, and this device's entries
 * in the API's device and analytics records.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torromex.ApiTestBase;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/** Helpers shared by the SDK tests of this package. */
public abstract class SdkTestSupport extends ApiTestBase {

    /**
     * Job ids the SDK tests look up through pendingJob: the location tracking job and the daily
     * job.
     */
    protected static final int LOCATION_JOB = 53454;
    protected static final int DAILY_JOB = 53455;
    protected static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";

    protected PreferenceStore store() {
        return PreferenceStore.getInstance(app);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Registers the device with the API as the app does. */
    protected void register() throws InterruptedException {
        TorromexSdk.start2("torromex", app);
        settle();
        // Registration counts as done once a persona uuid is stored.
        assertNotNull(store().getPersonaUuid());
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, BACKGROUND);
    }

    /**
     * Null when no job with that id is pending.
     */
    protected JobInfo pendingJob(int id) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    /** This device as the API stores it. */
    protected JsonObject device() {
        return api.devices().get(store().getDeviceUniqueId());
    }

    /** The analytics records of this device with the given event name. */
    protected List<JsonObject> events(String name) {
        List<JsonObject> found = new ArrayList<>();
        for (String body : api.records()) {
            JsonObject record = JsonParser.parseString(body).getAsJsonObject();
            // Records with a JSON null device_id are skipped before getAsString, which would throw
            // on a null. Records from other devices are left out too.
            if (name.equals(record.get("event").getAsString()) && !record.get("device_id").isJsonNull()
                    && record.get("device_id").getAsString().equals(store().getDeviceUniqueId())) {
                found.add(record);
            }
        }
        return found;
    }
}
