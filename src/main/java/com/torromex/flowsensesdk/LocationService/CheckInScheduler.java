package com.torromex.flowsensesdk.LocationService;

/**
 * Scheduled check-in: a location request, whose processing sends the check-in.
 */
public class CheckInScheduler extends JobIntent {
}
