package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job that requests a location. The fix goes through LocationFetcher, whose processing sends the
 * check-in or departure.
 */
public class JobIntent extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        LocationFetcher.getInstance().requestLocation(getApplicationContext());
        // The request finishes asynchronously in LocationFetcher, so the job itself is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
