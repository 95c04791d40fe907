package com.torromex.flowsensesdk.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.torromex.flowsensesdk.Logger;

/**
 * This class monitors the foreground/background state of the application
 */

public class AppUsageMonitor implements Application.ActivityLifecycleCallbacks{

    private Application application;
    /**
     * Assigned only by install(). Until then getInstance() returns null.
     */
    private static AppUsageMonitor instance = null;
    private Activity currentActivity;

    private static SessionTracker sessionTracker = null;


    /**
     * Constructor that attaches to the application
     * @param application Application to which the AppUsageMonitor is going to attach
     */
    public AppUsageMonitor(Application application) {
        this.application = application;
    }

    /**
     * Retrieves the instance of the AppUsageMonitor
     * @return Instance of the AppUsageMonitor
     */
    public static synchronized AppUsageMonitor getInstance() {

        // Returns null until install() has been called.
        return instance;
    }

    /**
     * Installs the AppUsageMonitor and starts tracking the app session
     * @param application The Application to be monitored
     * @return Instance of AppUsageMonitor
     */
    public static synchronized AppUsageMonitor install(Application application) {
        // Repeated install calls return the first instance without registering the callbacks
        // again, so activities are not counted twice.
        if (instance == null) {
            Logger.log(1, "MonitorAppUsage instance");
            instance = new AppUsageMonitor(application);
            // The tracker exists before the callbacks are registered, so onActivityStarted never
            // sees a null tracker.
            sessionTracker = SessionTracker.getInstance(application.getApplicationContext());
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Storing the current activity
     * @param activity Current activity
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Getting if the app is in background
     * @return True if the activity is null, false otherwise
     */
    public boolean isInBackground() {
        // currentActivity is set on every activity start. It is cleared only by SessionTracker
        // when the last activity stops outside a configuration change.
        return currentActivity == null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.log(1, "onActivityResumed");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The session is updated before the current activity is recorded.
        sessionTracker.activityStarted(activity.getApplicationContext());
        setCurrentActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.log(1, "onActivityResumed");
        // currentActivity is cleared inside the tracker, and only when the app actually goes to
        // the background.
        sessionTracker.activityStopped(activity);
    }
}
