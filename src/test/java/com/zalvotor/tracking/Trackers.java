/*
 * Works by reflection on Tracker's private static instance field: a tracker found there is
 * stopped, then the field is set to null; TrackerTest calls it around each test and between
 * simulated runs.
 */
package com.zalvotor.tracking;

import java.lang.reflect.Field;

/** Test support: stops and forgets the process-wide Tracker, so each test gets its own. */
public final class Trackers {
    private Trackers() {}

    public static void reset() throws Exception {
        Field field = Tracker.class.getDeclaredField("instance");
        field.setAccessible(true);
        Tracker tracker = (Tracker) field.get(null);
        if (tracker != null) tracker.stopTracker();
        field.set(null, null);
    }
}
