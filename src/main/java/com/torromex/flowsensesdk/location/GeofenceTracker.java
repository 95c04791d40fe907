package com.torromex.flowsensesdk.location;

import android.content.Context;
import android.location.Location;

import com.torromex.flowsensesdk.Logger;
import com.torromex.flowsensesdk.geofence.GeofenceDao;
import com.torromex.flowsensesdk.geofence.GeofenceDatabase;
import com.torromex.flowsensesdk.logging.ErrorReporter;
import com.torromex.flowsensesdk.store.EventStore;
import com.torromex.flowsensesdk.store.LastLocation;

/**
 * Folds location fixes into the current event (a stay at one place) kept in {@link EventStore},
 * and hands the event to geofence processing.
 */
public class GeofenceTracker {

    private static GeofenceTracker instance = null;

    private final Context context;

    public static synchronized GeofenceTracker getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceTracker(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceTracker(Context context) {
        this.context = context;
    }

    /**
     * Adds the last stored fix to the current event, or starts a new event with it, then runs
     * {@link #processEvent(EventStore)}.
     * <p>
     * A fix that lies within {@code radiusMeters} of the event position while an event is ongoing
     * continues that event: one more point, the end moves to the fix's date, the position moves
     * toward the fix by {@code weight} (new = old + weight * (fix - old)) and the spread becomes
     * sigma = sqrt((1 - weight) * sigma^2 + weight * d^2), d being the fix's distance in metres.
     * Any other fix starts a new event at the fix, with sigma = the fix's accuracy.
     * <p>
     * LocationFetcher passes 50 and 0.51f: fixes up to 50 m from the event position count as the
     * same stay, and each new fix weighs 51 % against 49 % for the position so far, so the event
     * follows where the device has settled while one noisy fix moves it only about halfway.
     *
     * @param location     holds the fix (stored coordinates, date and time; accuracy in memory)
     * @param radiusMeters largest distance in metres at which a fix still continues the event
     * @param weight       share, between 0 and 1, of the new fix in the position and sigma
     */
    public synchronized void updateLocation(LastLocation location, int radiusMeters, float weight) {
        try {
            double latitude = Double.parseDouble(location.getLatitude(context));
            double longitude = Double.parseDouble(location.getLongitude(context));
            String date = location.getDate(context);
            long time = location.getTimeMillis(context);
            float accuracy = location.getAccuracy();

            EventStore event = EventStore.getInstance(context);

            float[] results = new float[1];
            double distance = Double.MAX_VALUE;
            if (event.isOngoing()) {
                Location.distanceBetween(event.getLatitude(), event.getLongitude(), latitude, longitude, results);
                distance = results[0];
            }

            if (event.isOngoing() && distance <= radiusMeters) {
                double oldLatitude = event.getLatitude();
                double oldLongitude = event.getLongitude();
                double sigma = event.getSigma();

                event.addPoint();
                event.setEnd(date);
                event.setLatitude(oldLatitude + weight * (latitude - oldLatitude));
                event.setLongitude(oldLongitude + weight * (longitude - oldLongitude));
                event.setSigma(Math.sqrt((1 - weight) * sigma * sigma + weight * distance * distance));
                Logger.log(1, "Event continued, " + event.getPoints() + " points, " + distance + " m");
            } else {
                event.reset();
                event.setOngoing(true);
                event.setStart(date);
                event.setEnd(date);
                event.setPoints(1);
                event.setLatitude(latitude);
                event.setLongitude(longitude);
                event.setLongTime(time);
                event.setSigma(accuracy);
                Logger.log(1, "New event started at " + date);
            }

            processEvent(event);
        } catch (Exception e) {
            ErrorReporter.reportError(context, e);
        }
    }

    /**
     * Checks the event's position against the stored geofences (check-ins, departures,
     * home/work transitions).
     */
    public void processEvent(EventStore event) {
        GeofenceDao.getInstance(GeofenceDatabase.getInstance(context)).processLocation(event, context);
    }
}
