/*
 * JobService form of the daily alive ping, run by the periodic job DailyJobScheduler sets up.
 */
package com.torromex.flowsensesdk.DailyJobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The daily alive job: pings the API.
 */
public class AliveScheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        DailyJobScheduler.ping(getApplicationContext());
        // False marks the work done on return, so jobFinished is never owed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
