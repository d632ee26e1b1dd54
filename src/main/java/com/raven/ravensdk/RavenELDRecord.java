/*
 * Holds one device record as final fields that only the constructor sets, so a record never
 * changes once built; callers read it through the getters.
 */
package com.raven.ravensdk;

/**
 * One ELD record from the Raven device. A value the device did not send is null; engine values are
 * in minutes.
 */
public class RavenELDRecord {
    /**
     * Primitive, unlike the readings below, so every record has a sequence id and a timestamp even
     * when all its readings are null.
     */
    private final long sequenceId;
    private final long timestamp;
    /**
     * Boxed types let each reading be null; unboxing a null one into an int or double throws
     * NullPointerException.
     */
    private final Integer speed;
    private final Integer engineMinutes;
    private final Integer odometer;
    private final Integer rpm;
    private final Double latitude;
    private final Double longitude;
    private final Float accuracy;
    private final Float bearing;
    private final Integer calculatedOdometer;
    private final Integer calculatedEngineMinutes;

    /**
     * Stores every argument as given, with no range or null checks, in the order the fields are
     * declared.
     */
    public RavenELDRecord(long sequenceId, long timestamp, Integer speed, Integer engineMinutes, Integer odometer,
                          Integer rpm, Double latitude, Double longitude, Float accuracy, Float bearing,
                          Integer calculatedOdometer, Integer calculatedEngineMinutes) {
        this.sequenceId = sequenceId;
        this.timestamp = timestamp;
        this.speed = speed;
        this.engineMinutes = engineMinutes;
        this.odometer = odometer;
        this.rpm = rpm;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.calculatedOdometer = calculatedOdometer;
        this.calculatedEngineMinutes = calculatedEngineMinutes;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public Integer getSpeed() {
        return speed;
    }

    public Integer getEngineMinutes() {
        return engineMinutes;
    }

    public Integer getOdometer() {
        return odometer;
    }

    public Integer getRpm() {
        return rpm;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
