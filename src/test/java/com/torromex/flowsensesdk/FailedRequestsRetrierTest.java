/*
 * Checks the SDK's retry flags. When a request fails, a preference flag such as FSFailedOSVersion
 * or FSFailedAppVersion is set, and FailedRequestsRetrier.resendFailedRequests sends the request
 * again and clears the flag. The first test forces failure by pointing the API URL at a closed
 * port and restores it afterwards. The second sets FSFailedUpdateCampaign and shows that
 * UpdateGeofencesTask ends cancelled while the geofences still get stored.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.torromex.flowsensesdk.network.FailedRequestsRetrier;
import com.torromex.flowsensesdk.network.OsModelTask;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.network.UpdateAppVersionTask;
import com.torromex.flowsensesdk.network.UpdateGeofencesTask;
import com.torromex.flowsensesdk.store.LastLocation;

import org.junit.Test;

import java.net.ServerSocket;

/** Failed requests are flagged and resent once the server answers again. */
public class FailedRequestsRetrierTest extends SdkTestSupport {

    @Test
    public void failuresAreFlaggedAndResent() throws Exception {
        register();
        // The stored OS version is set one below the running SDK, so OsModelTask has a change to
        // report.
        store().setOsVersion(Build.VERSION.SDK_INT - 1);
        // Gives the package version name "3.1", which the app-version update must deliver to the
        // device record.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1";

        int closedPort;
        // Binding to port 0 and closing at once yields a port with nothing listening, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("flowsense.api.url", "http://localhost:" + closedPort);
        try {
            new OsModelTask(app).execute();
            new UpdateAppVersionTask(app).execute();
            settle();
        } finally {
            System.setProperty("flowsense.api.url", "http://localhost:" + api.port());
        }
        assertTrue(prefs().getBoolean("FSFailedOSVersion", false));
        assertTrue(prefs().getBoolean("FSFailedAppVersion", false));
        // While the send fails, the stored OS version keeps its old value.
        assertEquals(Build.VERSION.SDK_INT - 1, (int) store().getOsVersion());

        new FailedRequestsRetrier().resendFailedRequests(app);
        settle();
        assertFalse(prefs().getBoolean("FSFailedOSVersion", true));
        assertFalse(prefs().getBoolean("FSFailedAppVersion", true));
        // Only after a successful resend does the stored OS version move to the running SDK level.
        assertEquals(Build.VERSION.SDK_INT, (int) store().getOsVersion());
        assertEquals("3.1", device().get("app_version").getAsString());
    }

    @Test
    public void pendingCampaignUpdateRunsBeforeGeofenceUpdate() throws Exception {
        register();
        prefs().edit().putBoolean("FSFailedUpdateCampaign", true).apply();
        LastLocation.getInstance().setLatitude("-23.555", app);
        LastLocation.getInstance().setLongitude("-46.635", app);

        UpdateGeofencesTask update = new UpdateGeofencesTask(app);
        update.execute();
        settle();

        // The task ends cancelled, yet the flag is cleared and the table is filled, so the pending
        // campaign update ran in its place.
        assertTrue(update.isCancelled());
        assertFalse(prefs().getBoolean("FSFailedUpdateCampaign", true));
        assertFalse(GeofenceDao.getInstance(GeofenceDatabase.getInstance(app)).isEmpty());
    }
}
