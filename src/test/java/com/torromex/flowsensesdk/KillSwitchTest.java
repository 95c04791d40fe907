/*
 * Checks the SDK's kill switch. With tracking started, stopAllServices must disable every listed
 * receiver and service and cancel the location and daily jobs. start2 must then enable them all
 * again and schedule the daily job. assertAllComponents compares each class's enabled setting in
 * the PackageManager with one expected state.
 */
package com.torromex.flowsensesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.torromex.flowsensesdk.DailyJobs.AliveAlarmIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.LocationService.CheckInAlarmIntent;
import com.torromex.flowsensesdk.LocationService.CheckInJobIntent;
import com.torromex.flowsensesdk.LocationService.CheckInScheduler;
import com.torromex.flowsensesdk.LocationService.GeofenceBroadcastReceiver;
import com.torromex.flowsensesdk.LocationService.GeofenceIntent;
import com.torromex.flowsensesdk.LocationService.GetGeofencesJobIntent;
import com.torromex.flowsensesdk.LocationService.GetInstantLocation;
import com.torromex.flowsensesdk.LocationService.JobIntent;
import com.torromex.flowsensesdk.LocationService.JobSchedulerService;
import com.torromex.flowsensesdk.LocationService.LocationIntent;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;

import org.junit.Test;

/** The kill switch disables the SDK's components and start2 enables them again. */
public class KillSwitchTest extends SdkTestSupport {

    /**
     * Every entry is checked after stopping and after starting again; a component missing from
     * this array is not checked at all.
     */
    private static final Class<?>[] COMPONENTS = {AppUpgradeReceiver.class, BootCompletedReceiver.class,
            ConnectedToWifiReceiver.class, NotificationDismissed.class, CheckInAlarmIntent.class,
            GeofenceBroadcastReceiver.class, GeofenceIntent.class, GetInstantLocation.class,
            LocationIntent.class, AliveAlarmIntent.class, FSFirebaseService.class, CheckInJobIntent.class,
            GetGeofencesJobIntent.class, CheckInScheduler.class, JobIntent.class, AliveIntent.class,
            AliveScheduler.class, JobSchedulerService.class};

    private void assertAllComponents(int state) {
        PackageManager pm = app.getPackageManager();
        for (Class<?> component : COMPONENTS) {
            // The simple class name is the failure message, so a failing assertion names the
            // component left in the wrong state.
            assertEquals(component.getSimpleName(), state,
                    pm.getComponentEnabledSetting(new ComponentName(app, component)));
        }
    }

    @Test
    public void stopDisablesComponentsAndStartEnablesThem() throws Exception {
        // Permissions and registration come first; without them startLocationTracking schedules no
        // location job.
        grantLocation();
        register();
        TorromexSdk.startLocationTracking(app);
        // The job must exist first, or its absence after stopping would prove nothing.
        assertNotNull(pendingJob(LOCATION_JOB));

        TorromexSdk.stopAllServices(app);
        assertAllComponents(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertNull(pendingJob(LOCATION_JOB));
        assertNull(pendingJob(DAILY_JOB));

        // settle() lets start2's queued work finish before states and jobs are read.
        TorromexSdk.start2("torromex", app);
        settle();
        assertAllComponents(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        assertNotNull(pendingJob(DAILY_JOB));
    }
}
