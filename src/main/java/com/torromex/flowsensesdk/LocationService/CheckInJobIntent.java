package com.torromex.flowsensesdk.LocationService;

/**
 * Check-in job: a location request, whose processing sends the check-in.
 */
public class CheckInJobIntent extends JobIntent {
}
