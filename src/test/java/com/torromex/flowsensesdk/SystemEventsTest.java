/*
 * Sends boot and package-replaced broadcasts, then checks whether the location job gets scheduled
 * and which app_version the API holds for the device.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;

import org.junit.Test;

/** Boot and app upgrade broadcasts. */
public class SystemEventsTest extends SdkTestSupport {

    @Test
    public void bootStartsTrackingOnlyWhenRegistered() throws Exception {
        grantLocation();
        // Before registration, a boot schedules no location job, even with location granted.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertNull(pendingJob(LOCATION_JOB));

        register();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertNotNull(pendingJob(LOCATION_JOB));
    }

    @Test
    public void upgradeSendsAppVersionAndIgnoresOtherActions() throws Exception {
        register();
        // The device was registered reporting 1.0, and the package now claims 2.5.0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.0";

        // ACTION_PACKAGE_REPLACED passed straight to the receiver leaves app_version at 1.0. Only
        // ACTION_MY_PACKAGE_REPLACED, sent as a broadcast, uploads 2.5.0 and schedules the
        // location job.
        new AppUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        settle();
        assertEquals("1.0", device().get("app_version").getAsString());

        grantLocation();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        settle();
        assertEquals("2.5.0", device().get("app_version").getAsString());
        assertNotNull(pendingJob(LOCATION_JOB));
    }
}
