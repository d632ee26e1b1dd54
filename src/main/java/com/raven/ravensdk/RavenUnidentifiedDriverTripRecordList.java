/*
 * Pairs a trip ID with the ELD records for that trip. RavenELD builds it from a parsed record list
 * and passes it to the app callback.
 */
package com.raven.ravensdk;

import java.util.ArrayList;
import java.util.List;

public class RavenUnidentifiedDriverTripRecordList {
    private final long tripId;
    private final List<RavenELDRecord> records;

    public RavenUnidentifiedDriverTripRecordList(long tripId, ArrayList records) {
        this.tripId = tripId;
        this.records = records;
    }

    public List<RavenELDRecord> getRecords() {
        return records;
    }

    public long getTripId() {
        return tripId;
    }
}
