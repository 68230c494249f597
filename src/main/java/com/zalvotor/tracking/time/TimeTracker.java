package com.zalvotor.tracking.time;

/**
 * The base of the time trackers.
 */
abstract class TimeTracker {
}
