package com.torromex.flowsensesdk.LocationService;

/**
 * The service the pre-Lollipop alarm of PeriodicLocationScheduler starts: a location request.
 */
public class LocationIntent extends GetInstantLocation {
}
