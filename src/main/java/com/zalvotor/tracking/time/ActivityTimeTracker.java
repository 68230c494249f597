/*
 * A package-private TimeTracker that keeps the name given at construction as its id.
 */
package com.zalvotor.tracking.time;

class ActivityTimeTracker extends TimeTracker {

    private String id;

    public ActivityTimeTracker(String name) {
        id = name;
    }

    public String getId() {
        return id;
    }
}
