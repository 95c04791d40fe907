/*
 * Static entry points that start and stop the SDK's background work. start2 first re-enables the
 * SDK's manifest receivers and services. It then registers the device when no persona UUID or
 * device ID is stored, and otherwise runs a set of update tasks. Either way it finishes by
 * scheduling daily jobs. stopAllServices stops the location scheduler, cancels the daily jobs and
 * disables the same nineteen components that restartAllServices re-enables, so the two component
 * lists have to change together. startLocationTracking only starts the periodic scheduler once the
 * needed location permissions are granted.
 */
package com.torromex.flowsensesdk;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.torromex.flowsensesdk.DailyJobs.AliveAlarmIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveIntent;
import com.torromex.flowsensesdk.DailyJobs.AliveScheduler;
import com.torromex.flowsensesdk.DailyJobs.DailyJobScheduler;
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
import com.torromex.flowsensesdk.LocationService.LocationFetcher;
import com.torromex.flowsensesdk.LocationService.PeriodicLocationScheduler;
import com.torromex.flowsensesdk.PushNotification.FCM.FSFirebaseService;
import com.torromex.flowsensesdk.PushNotification.FCM.PushTokenUploader;
import com.torromex.flowsensesdk.PushNotification.PushNotificationManager;
import com.torromex.flowsensesdk.Receivers.AppUpgradeReceiver;
import com.torromex.flowsensesdk.Receivers.BootCompletedReceiver;
import com.torromex.flowsensesdk.Receivers.ConnectedToWifiReceiver;
import com.torromex.flowsensesdk.Receivers.NotificationDismissed;
import com.torromex.flowsensesdk.network.RegisterDeviceTask;
import com.torromex.flowsensesdk.network.UpdateCampaignTask;
import com.torromex.flowsensesdk.network.OsModelTask;
import com.torromex.flowsensesdk.network.PushEnabledTask;
import com.torromex.flowsensesdk.payload.AdvertisingIdTask;
import com.torromex.flowsensesdk.store.PreferenceStore;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Purpose:
 * Controller for the library
 *
 */
public class TorromexSdk {

    /**
     * Returns a PackageManager permission result. From API 23 it checks against this process's own
     * pid and uid and throws IllegalArgumentException for a null permission; below that it goes
     * through ContextCompat.
     */
    private static int checkPermissionStatus(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if(permission == null)
                throw new IllegalArgumentException("Permission is null");
            else
                return context.checkPermission(permission, Process.myPid(), Process.myUid());
        else
            return ContextCompat.checkSelfPermission(context, permission);
    }

    private static void refreshSession(PreferenceStore preference, Context context) {
        preference.isSentryAllowed();
    }

    private static void updateToken(PreferenceStore preference, String token, Context context) {
        // Acts only when the incoming token differs from getAuthToken, and then saves it as the
        // partner token and starts an UpdateCampaignTask. An equal token does nothing, and a null
        // token throws NullPointerException.
        if (!token.equals(preference.getAuthToken())) {
            preference.setPartnerToken(token);
            new UpdateCampaignTask(context).execute();
        }
    }

    public static void start2(String token, Context context) {

        // Re-enabling components comes first, so receivers and services disabled by an earlier
        // stopAllServices can serve the work started below.
        restartAllServices(context);

        PreferenceStore preference = PreferenceStore.getInstance(context);

        refreshSession(preference, context);

        AsyncTask apiCall;
        // A device counts as unregistered only when both the persona UUID and the device unique ID
        // are null. In that case the partner token is stored before RegisterDeviceTask is created
        // and run.
        if (isUnregistered(preference)) {
            preference.setPartnerToken(token);
            apiCall = new RegisterDeviceTask(context);
        } else {
            // Already-registered path: update the token if it changed, send the advertising ID and
            // OS model, check the push token on a background thread, then run the push-enabled
            // call.
            updateToken(preference, token, context);
            new AdvertisingIdTask(context).execute();
            new OsModelTask(context).execute();
            checkPushTokenUpdate(context);
            apiCall = new PushEnabledTask(context);
        }
        // Each branch leaves exactly one AsyncTask in apiCall, and it is executed here with an
        // empty argument array.
        apiCall.execute(new String[0]);

        // Daily jobs are scheduled on every start, whether the device was just registered or
        // already known.
        DailyJobScheduler.schedule(context);

    }

    /**
     * Reports whether notifications can reach the user, using the app-wide setting plus, from
     * Android 8, the SDK's own channel.
     */
    public static boolean areNotificationsEnabled(Context context) {
        boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // From Android 8 an app can have notifications enabled while this one channel is muted.
        // For that reason the channel's importance decides the answer when the app-wide setting is
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(isEnabled && !TextUtils.isEmpty("com.torromex.flowsensesdk.notif_channel")) {
                try {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel channelStatus = manager.getNotificationChannel("com.torromex.flowsensesdk.notif_channel");
                    Log.i("TorromexSDK", "Channel importance: " + channelStatus.getImportance());
                    // IMPORTANCE_NONE means the user blocked the channel, so for example
                    // importance 0 gives false, while any other level gives true.
                    return channelStatus.getImportance() != NotificationManager.IMPORTANCE_NONE;
                } catch (Exception e) {
                    // If the lookup fails, for instance when the channel was never created and
                    // getNotificationChannel returns null, the answer falls back to the app-wide
                    // setting.
                    return NotificationManagerCompat.from(context).areNotificationsEnabled();
                }
            }
        }
        // Reached below Android 8, or whenever the app-wide setting is already off.
        return isEnabled;

    }

    /**
     * Both IDs must be missing; a single stored ID is enough for the device to count as
     * registered.
     */
    private static boolean isUnregistered(PreferenceStore preference) {
        return (preference.getPersonaUuid() == null && preference.getDeviceUniqueId() == null);
    }

    /**
     * Stops the scheduler and cancels daily jobs before disabling components, so no new work is
     * queued against components about to be disabled.
     */
    public static void stopAllServices(Context context) {
        PeriodicLocationScheduler.getInstance(context).stopScheduler();
        DailyJobScheduler.cancel(context);
        try{
            List<ComponentName> components = new ArrayList<ComponentName>(Arrays.asList(
                    new ComponentName( context, AppUpgradeReceiver.class ),
                    new ComponentName( context, BootCompletedReceiver.class ),
                    new ComponentName( context, ConnectedToWifiReceiver.class ),
                    new ComponentName( context, NotificationDismissed.class ),
                    new ComponentName( context, CheckInAlarmIntent.class ),
                    new ComponentName( context, GeofenceBroadcastReceiver.class ),
                    new ComponentName( context, GeofenceIntent.class ),
                    new ComponentName( context, GetInstantLocation.class ),
                    new ComponentName( context, LocationFetcher.class ),
                    new ComponentName( context, LocationIntent.class ),
                    new ComponentName( context, AliveAlarmIntent.class ),
                    new ComponentName( context, FSFirebaseService.class )
            ));
            // The job-based components are added only from API 21, giving 19 components there and
            // 12 below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ComponentName> newComponents = new ArrayList<ComponentName>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                ));
                components.addAll(newComponents);
            }
            Log.i("TorromexSDK", "Stopping all " + components.size() + " services");
            for(ComponentName component : components) {
                try {
                    // DONT_KILL_APP keeps the running process alive while the setting changes.
                    // Each component has its own try, so one failure does not stop the rest from
                    // being disabled.
                    context.getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
                catch(Exception ex){}
            }
        }
        catch (Exception ex) {
            // Reached only if building the component list fails; individual disable failures are
            // swallowed above.
            ex.printStackTrace();
        }
    }

    /**
     * Either fine or coarse location passes the first check.
     */
    public static void startLocationTracking(Context context) {
        if(checkPermissionStatus(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkPermissionStatus(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // From Android 10, background location is also required. For example, coarse granted
            // but background denied logs a message and returns without starting anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(checkPermissionStatus(context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Log.i("TorromexSDK", "Background location permission denied");
                    return;
                }
            }

            PeriodicLocationScheduler.getInstance(context).startScheduler();
            return;
        }
        Log.i("TorromexSDK", "Location permission denied");
    }

    /**
     * Only stops the scheduler; components and daily jobs are left as they are.
     */
    public static void stopLocationTracking(Context context) {
        PeriodicLocationScheduler.getInstance(context).stopScheduler();
    }

    /**
     * Runs on a new thread because FirebaseInstanceId.getToken blocks and must not run on the main
     * thread.
     */
    private static void checkPushTokenUpdate(final Context context)
    {
        new Thread(new Runnable() {
            public void run() {
                String senderId = "YOUR_FCM_SENDER_ID";
                Log.i("TorromexSDK", "Checking push token update");

                // Firebase is initialized on this thread before the token request, so the request
                // does not depend on startup order elsewhere.
                FirebaseApp.initializeApp(context.getApplicationContext());
                try {
                    PushNotificationManager.createNotificationChannels(context.getApplicationContext());
                }
                catch (Exception e) {
                    // If notification channels cannot be created, the token request and upload are
                    // skipped entirely, with nothing logged.
                    return;
                }
                try {
                    String torromexPushToken = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                    Logger.log(1, "Torromex Push Token: " + torromexPushToken);
                    // A null token is uploaded as an empty string, so the uploader never receives
                    // null.
                    new PushTokenUploader(context, torromexPushToken == null ? "" : torromexPushToken).execute();
                } catch (Exception ex) {
                    Log.e("TorromexSDK", "Could not request push token here");
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Re-enables the SDK's components, but only those currently in the explicit disabled state.
     * Components at their default state or already enabled are left untouched.
     */
    private static void restartAllServices(Context context) {
        try {
            List<ComponentName> components = new ArrayList<ComponentName>(Arrays.asList(
                    new ComponentName( context, AppUpgradeReceiver.class ),
                    new ComponentName( context, BootCompletedReceiver.class ),
                    new ComponentName( context, ConnectedToWifiReceiver.class ),
                    new ComponentName( context, NotificationDismissed.class ),
                    new ComponentName( context, CheckInAlarmIntent.class ),
                    new ComponentName( context, GeofenceBroadcastReceiver.class ),
                    new ComponentName( context, GeofenceIntent.class ),
                    new ComponentName( context, GetInstantLocation.class ),
                    new ComponentName( context, LocationFetcher.class ),
                    new ComponentName( context, LocationIntent.class ),
                    new ComponentName( context, AliveAlarmIntent.class ),
                    new ComponentName( context, FSFirebaseService.class )
            ));
            // Adds the same seven job-based components that stopAllServices disables from API 21,
            // in a different order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ComponentName> newComponents = new ArrayList<ComponentName>(Arrays.asList(
                        new ComponentName(context, CheckInJobIntent.class),
                        new ComponentName(context, CheckInScheduler.class),
                        new ComponentName(context, GetGeofencesJobIntent.class),
                        new ComponentName(context, JobIntent.class),
                        new ComponentName(context, AliveIntent.class),
                        new ComponentName(context, AliveScheduler.class),
                        new ComponentName(context, JobSchedulerService.class)
                ));
                components.addAll(newComponents);
            }
            Log.i("TorromexSDK", "Restarting all " + components.size() + " services");
            for (ComponentName component : components) {
                try {
                    // The current setting is read through the given context's package manager and
                    // written through the application context's. Failures for a single component
                    // are ignored, so the others are still re-enabled.
                    if (context.getPackageManager().getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        context.getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                } catch (Exception ex) {
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("TorromexSDK", "Could not restart service: " + ex.toString());
            ex.printStackTrace();
        }
    }
}
