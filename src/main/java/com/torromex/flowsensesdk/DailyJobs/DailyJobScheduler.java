/*
 * Keeps at most one daily alive ping scheduled. schedule and start look for an existing job or
 * alarm before creating one. cancel removes both, so a later schedule creates them again. The job
 * id and the alarm's request code identify the schedule across restarts. Each run ends in ping,
 * which hands the stored device id and auth token to PingTask.
 */
package com.torromex.flowsensesdk.DailyJobs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.torromex.flowsensesdk.network.PingTask;
import com.torromex.flowsensesdk.store.PreferenceStore;

/**
 * Schedules the daily alive ping: a periodic AliveScheduler job from Lollipop on, and before it a
 * daily alarm to AliveAlarmIntent, which starts AliveIntent.
 */
public class DailyJobScheduler {

    /**
     * Both ids are looked up again on every schedule and cancel; changing one leaves the old job
     * or alarm in place.
     */
    private static final int ALIVE_JOB_ID = 53455;
    private static final int ALIVE_ALARM_CODE = 53456;

    /**
     * Does nothing while the daily job is already scheduled, since scheduling it again would restart
     * its period and it would never run.
     */
    public static void schedule(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo job : jobScheduler.getAllPendingJobs()) {
                if (job.getId() == ALIVE_JOB_ID) return;
            }
            JobInfo.Builder builder = new JobInfo.Builder(ALIVE_JOB_ID, new ComponentName(context, AliveScheduler.class));
            builder.setPeriodic(AlarmManager.INTERVAL_DAY);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(true);
            try {
                // A failure is only logged, and the next schedule call tries again.
                jobScheduler.schedule(builder.build());
            } catch (Exception e) {
                Log.e("TorromexSDK", "Failed to schedule the daily job");
            }
        } else if (alarmIntent(context, PendingIntent.FLAG_NO_CREATE) == null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first firing is one day from now, then roughly daily; RTC_WAKEUP wakes the
            // device.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, alarmIntent(context, 0));
        }
    }

    public static void start(Context context) {
        schedule(context);
    }

    public static void cancel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(ALIVE_JOB_ID);
        }
        PendingIntent pi = alarmIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // Cancelling the PendingIntent as well makes the FLAG_NO_CREATE lookup return null, so
            // schedule sets a new alarm later.
            pi.cancel();
        }
    }

    /**
     * The alive ping itself: the API records the device as alive.
     */
    static void ping(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        new PingTask().execute(store.getDeviceUniqueId(), store.getAuthToken());
    }

    private static PendingIntent alarmIntent(Context context, int flags) {
        // The same request code and target make every call match one PendingIntent; flags 0
        // creates it or returns the existing one.
        return PendingIntent.getBroadcast(context, ALIVE_ALARM_CODE, new Intent(context, AliveAlarmIntent.class),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
