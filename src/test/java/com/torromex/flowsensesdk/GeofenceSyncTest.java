/*
 * Tests geofence sync against the test API. UpdateGeofencesTask downloads geofences near
 * LastLocation and records FSLastModifiedInsert; RemoveGeofencesTask drops ids the server lists as
 * deleted and records FSLastModifiedDelete. GeofenceStore must keep its names across reset, and a
 * Wi-Fi connectivity broadcast must trigger at most one download per day. Stored rows are read
 * back through GeofenceDao. Each task is followed by settle() so its background work is done
 * before the database and preferences are read.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.network.RemoveGeofencesTask;
import com.torromex.flowsensesdk.network.UpdateGeofencesTask;
import com.torromex.flowsensesdk.store.Geofence;
import com.torromex.flowsensesdk.store.GeofenceStore;
import com.torromex.flowsensesdk.store.LastLocation;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** Geofence download, removal of deleted ones, and the daily sync on Wi-Fi. */
public class GeofenceSyncTest extends SdkTestSupport {

    private GeofenceDao dao() {
        return GeofenceDao.getInstance(GeofenceDatabase.getInstance(app));
    }

    /**
     * The update tasks search around this point; the test data's rio-shop lies outside its range.
     */
    private void nearSaoPaulo() {
        LastLocation.getInstance().setLatitude("-23.555", app);
        LastLocation.getInstance().setLongitude("-46.635", app);
    }

    /** Actions of the stored geofences among ids, with their ids. */
    private HashMap<String, ArrayList<String>> stored(String... ids) {
        // Arrays.asList gives a fixed-size List, so the ids are copied into an ArrayList before
        // being passed.
        return dao().queryByIds(new ArrayList<>(Arrays.asList(ids))).getCategories();
    }

    @Test
    public void updateStoresGeofencesNearLastLocation() throws Exception {
        nearSaoPaulo();
        new UpdateGeofencesTask(app).execute();
        settle();
        // Not registered yet: nothing is asked for.
        assertTrue(dao().isEmpty());
        // With no registration no request is made, so no sync time is recorded and the preference
        // keeps its default of 0.
        assertEquals(0, prefs().getLong("FSLastModifiedInsert", 0));

        register();
        new UpdateGeofencesTask(app).execute();
        settle();

        // rio-shop is queried too, so its absence under every action shows that out-of-range
        // geofences are not stored.
        HashMap<String, ArrayList<String>> stored = stored("home", "work", "paulista-shop", "rio-shop");
        assertEquals(Arrays.asList("home"), stored.get("home"));
        assertEquals(Arrays.asList("work"), stored.get("work"));
        assertEquals(Arrays.asList("paulista-shop"), stored.get("webhook"));  // rio-shop is too far
        assertTrue(prefs().getLong("FSLastModifiedInsert", 0) > 0);
    }

    @Test
    public void removeDeletesTheServersDeletedIds() throws Exception {
        register();
        new RemoveGeofencesTask(app).execute();
        settle();
        // An empty database asks for nothing.
        assertEquals(0, prefs().getLong("FSLastModifiedDelete", 0));

        // All three rows get the same box and the "webhook" action; the server is expected to list
        // two of them as deleted.
        for (String id : new String[]{"old-kiosk", "closed-shop", "home"}) {
            dao().insert(new Geofence(id, -23.55f, -23.56f, -46.63f, -46.64f, "webhook", 0, 60));
        }
        new RemoveGeofencesTask(app).execute();
        settle();

        // Of the three, only home is left under webhook.
        assertEquals(Arrays.asList("home"), stored("old-kiosk", "closed-shop", "home").get("webhook"));
        assertTrue(prefs().getLong("FSLastModifiedDelete", 0) > 0);
    }

    @Test
    public void geofenceStoreKeepsEachStoredNameOnceAcrossResets() {
        // Two reset/add rounds and two reads must yield each name exactly once: reset keeps stored
        // names and reading twice adds no duplicates. The list is sorted because its order is not
        // fixed.
        GeofenceStore store = GeofenceStore.getInstance();
        store.reset();
        store.addGeofences(new ArrayList<>(Arrays.asList("home")), app);
        store.reset();
        store.addGeofences(new ArrayList<>(Arrays.asList("work")), app);
        store.getGeofences(app);
        ArrayList<String> names = store.getGeofences(app);
        Collections.sort(names);
        assertEquals(Arrays.asList("home", "work"), names);
    }

    @Test
    public void wifiConnectionSyncsOncePerDay() throws Exception {
        register();
        nearSaoPaulo();
        // A connected Wi-Fi NetworkInfo made active, so the connectivity receiver sees Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertFalse(dao().isEmpty());

        // Same day again: no new download, so the sync time stays as it was.
        long synced = prefs().getLong("FSLastModifiedInsert", 0);
        // Sleeping 5 ms guarantees that a second download would write a later timestamp, so an
        // unchanged value really means no download.
        Thread.sleep(5);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(synced, prefs().getLong("FSLastModifiedInsert", 0));
    }
}
