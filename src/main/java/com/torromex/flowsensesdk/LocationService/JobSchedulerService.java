package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;

/**
 * The job PeriodicLocationScheduler schedules as 53454. It has a minimum latency rather than a
 * period, so each run requests a location and schedules the next run.
 */
public class JobSchedulerService extends JobIntent {

    @Override
    public boolean onStartJob(JobParameters params) {
        super.onStartJob(params);
        PeriodicLocationScheduler.getInstance(getApplicationContext()).startScheduler();
        return false;
    }
}
