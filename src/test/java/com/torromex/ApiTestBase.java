package com.torromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import apistub.ApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Runs the app under Robolectric against the API stand-in on this machine. AsyncTasks run their
 * background part at once; settle() lets the main looper and the SDK's own threads finish.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {

    protected static ApiServer api;
    protected Application app;

    @BeforeClass
    public static void startApi() throws Exception {
        api = ApiServer.start(0);
        System.setProperty("flowsense.api.url", "http://localhost:" + api.port());
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The SDK keeps process-wide singletons; each test starts with a new application. */
    @After
    public void resetSingletons() throws Exception {
        String[] names = {"flowsensesdk.store.PreferenceStore", "flowsensesdk.store.EventStore",
                "flowsensesdk.store.LastLocation", "flowsensesdk.geofence.GeofenceDao",
                "flowsensesdk.geofence.GeofenceDatabase", "flowsensesdk.LocationService.PeriodicLocationScheduler",
                "flowsensesdk.LocationService.LocationFetcher", "flowsensesdk.PushNotification.PushNotificationManager",
                "flowsensesdk.session.SessionTracker", "flowsensesdk.session.AppUsageMonitor",
                "flowsensesdk.keyvalue.KeyValueDatabase", "flowsensesdk.keyvalue.KeyValueSyncer",
                "flowsensesdk.location.GeofenceTracker"};
        for (String name : names) {
            for (Field field : Class.forName("com.torromex." + name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs what is queued on the main looper, giving the SDK's background threads time to post. */
    protected void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
