/*
 * Starts LoggedActivity with location permissions and a login token. It then checks that the SDK
 * registered one device on the local ApiServer, that the device's uuids match the stored ones,
 * that job 53454 is pending and that 0 points are shown. A second start with another token must
 * update that same device.
 */
package com.torromex.flowsenseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torromex.ApiTestBase;
import com.torromex.flowsenseapp.Application.TorromexApp;
import com.torromex.flowsensesdk.TorromexSdk;
import com.torromex.flowsensesdk.store.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoggedActivityTest extends ApiTestBase {

    @Test
    public void startsSdkRegistersDeviceAndShowsCard() throws Exception {
        // Background location is granted by its permission string along with the fine and coarse
        // permissions, all before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.ACCESS_BACKGROUND_LOCATION");
        TorromexApp.getInstance().getSession().setLoginToken("torromex");

        LoggedActivity activity = Robolectric.buildActivity(LoggedActivity.class).setup().get();
        settle();

        PreferenceStore store = PreferenceStore.getInstance(app);
        JsonObject device = api.devices().get(store.getDeviceUniqueId());
        assertNotNull(device);
        assertEquals(device.get("torromex_uuid").getAsString(), store.getPersonaUuid());
        assertEquals(device.get("campaign_uuid").getAsString(), store.getCampaignId());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 53454 is the pending job the SDK start is expected to have scheduled.
        assertNotNull(jobs.getPendingJob(53454));
        assertEquals("0", ((TextView) activity.findViewById(R.id.points)).getText().toString());

        // A later start refreshes the stored device instead of registering a new one.
        TorromexSdk.start2("itau", activity);
        settle();
        // A single device record means start2 updated the stored device. Its push_enabled flag and
        // the stored token now come from that second start.
        assertEquals(1, api.devices().size());
        assertEquals("itau", store.getAuthToken());
        assertTrue(api.devices().get(store.getDeviceUniqueId()).get("push_enabled").getAsBoolean());
        assertTrue(store.isPushEnabled());
    }
}
