/*
 * Holds one trip's id, start time, last-record time and whether it is still open, as final fields
 * that only the constructor sets and the getters read.
 */
package com.raven.ravensdk;

/**
 * A trip the Raven device recorded with no driver logged in.
 */
public class RavenUnidentifiedDriverTrip {
    private final long tripId;
    private final long startTime;
    private final long lastRecordTime;
    private final boolean active;

    /**
     * Stores the values as given; nothing checks that lastRecordTime is not before startTime.
     */
    public RavenUnidentifiedDriverTrip(long tripId, long startTime, long lastRecordTime, boolean active) {
        this.tripId = tripId;
        this.startTime = startTime;
        this.lastRecordTime = lastRecordTime;
        this.active = active;
    }

    public long getTripId() {
        return tripId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastRecordTime() {
        return lastRecordTime;
    }

    public boolean isActive() {
        return active;
    }
}
