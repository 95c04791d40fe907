package com.torromex.flowsensesdk.session;

import android.app.Activity;
import android.content.Context;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.events.EventTracker;
import com.torromex.flowsensesdk.secure.SecurePreferences;
import com.torromex.flowsensesdk.store.PreferenceStore;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * This class monitors the foreground/background state of the application
 * and initiates a new analytics Session when it changes state
 */

public class SessionTracker{
    /**
     * Set only when the singleton is first created; contexts passed to later calls are ignored.
     */
    private static PreferenceStore preferences;

    private static SessionTracker instance = null;

    /**
     * Number of started activities not yet stopped. Zero means the app is in the background.
     */
    private int activityCount = 0;
    private Long sessionStartTime = null;
    // If the app is rotated, the activity will stop and then start, which triggers
    // the app to go momentarily into the background.
    // So this variable is used to prevent those situations
    private boolean changingConfigurations = false;


    /**
     * Retrieves the SessionTracker, creating it on first use
     *
     * @param context The Context from which the SessionTracker is be retrieved
     * @return Instance of SessionTracker
     */
    public static synchronized SessionTracker getInstance(Context context) {
        // The context is used only on the first call.
        if (instance == null) {
            instance = new SessionTracker();
            preferences = PreferenceStore.getInstance(context);
        }

        return instance;
    }


    /**
     * We use a counter instead of a boolean flag to keep track of the
     * state of the activities. This way if there is more than one activity
     * at a time we can coordinate when they are and aren't both stopped.
     */

    public void activityStopped(Activity activity) {

        // Saved here so that the start following a rotation stop sees it and does not open a new
        // session.
        changingConfigurations = activity.isChangingConfigurations();

        //Decrementing app status
        --activityCount;

        // The app counts as backgrounded only when the last activity stops and it is not a
        // configuration change.
        if (activityCount == 0 && !changingConfigurations) {
            try{
                // getInstance() returns null if AppUsageMonitor.install() was never called; the
                // resulting exception is caught so tracking continues.
                AppUsageMonitor.getInstance().setCurrentActivity(null);
            }catch (Exception e) {
                e.printStackTrace();
            }

            long now = Calendar.getInstance().getTime().getTime();

            if (sessionStartTime != null) {
                // Elapsed milliseconds. Integer division truncates, so 95 999 ms is reported as 95
                // seconds.
                final long elapsedMillis = now - sessionStartTime;


                // exit if no persona uuid is stored
                if (!preferences.hasPersonaUuid()) {
                    // Returning here also skips the background log line.
                    return;
                }

                if( preferences.isMonitoringAllowed() ) {

                    // Track event of application being backgrounded
                    EventTracker eventTracker = new EventTracker();

                    HashMap<String, Object> properties = new HashMap<String, Object>() {{
                        put("seconds", elapsedMillis / 1000);
                    }};

                    eventTracker.trackEvent(activity.getApplicationContext(), "fsLastSessionTime", properties);
                }

            }

            Logger.log(1, "Application is in the background");
        }
    }


    public void activityStarted(Context context) {
        Logger.log(1, "onActivityStarted");

        activityCount += 1;

        // A start that follows a rotation stop keeps the current session start and session ID.
        if (activityCount == 1 && !changingConfigurations) {
            // App is in foreground and not just in a rotation

            Logger.log(1, "onActivityStarted if");
            sessionStartTime = Calendar.getInstance().getTime().getTime();


            // Update session Id on the store
            SecurePreferences.putStringSync("fsSessionID", UUID.randomUUID().toString(), context);

            // exit if no persona uuid is stored
            if (!preferences.hasPersonaUuid()) {
                return;
            }


            if( preferences.isMonitoringAllowed() ) {
                // Track event of application being foregrounded
                EventTracker eventTracker = new EventTracker();
                HashMap<String, Object> properties = new HashMap<String, Object>() {{
                    // The usage count is read before incrementAppUsage, so the event carries the
                    // value from before this foregrounding.
                    put("times", preferences.getAppUsage(context.getApplicationContext()));
                }};


                eventTracker.trackEvent(context.getApplicationContext(), "fsAppForegrounded", properties);

                preferences.incrementAppUsage(context.getApplicationContext());
            }

            Logger.log(1, "Application is in the foreground");

        }
    }

}
