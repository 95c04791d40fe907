/*
 * JobService that launches UpdateGeofencesTask with the application context.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.torromex.flowsensesdk.network.UpdateGeofencesTask;

/**
 * Job that downloads the geofences near the last location.
 */
public class GetGeofencesJobIntent extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new UpdateGeofencesTask(getApplicationContext()).execute();
        // False marks the job done on return, so the task is not waited for; false from onStopJob
        // asks for no retry.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
