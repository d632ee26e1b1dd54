/*
 * Robolectric tests that run RavenELD against a simulated RavenDevice. connect() brings the link
 * up. Each test then pushes protobuf payloads as characteristic notifications and takes the
 * resulting callbacks from Events by name, or checks the bytes RavenELD wrote back. JUnit builds
 * the three fields again for every test method, so device, listener and ELD state never carry over
 * between tests. Tests that expect data call connect() first, and the request test shows that
 * requests are refused without a connection.
 */
package com.raven.ravensdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galnerex.raven.RavenEld;
import com.galnerex.raven.RavenObd;
import com.google.protobuf.DoubleValue;
import com.google.protobuf.FloatValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;
import com.raven.ravensdk.ble.CommunicationServiceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RavenELDTest {
    /**
     * Receives every RavenELD callback. Tests read the connection statuses from it with
     * nextStatus(), and the payload of a named callback with next(name).
     */
    private final Events events = new Events();
    private final RavenDevice raven = new RavenDevice("00:11:22:33:44:55", "RAVEN-1");
    /**
     * Built with the Robolectric application as context and events as its listener, so all of its
     * output reaches the assertions through events.
     */
    private final RavenELD eld = new RavenELD(RuntimeEnvironment.getApplication(), events, 0);

    /**
     * Asserts the status order a connect follows: Connecting as soon as connectToDevice is called,
     * and Connected only after the simulated device completes the link.
     */
    private void connect() throws InterruptedException {
        eld.connectToDevice(raven.device);
        assertEquals(CommunicationServiceStatus.Connecting, events.nextStatus());
        raven.link();
        assertEquals(CommunicationServiceStatus.Connected, events.nextStatus());
    }

    /**
     * Sets only the sequence id and a fixed timestamp, and leaves every other wrapper field unset;
     * RavenELD reports such fields as null rather than zero, as speed and engine minutes of record
     * 8 show.
     */
    private static RavenEld.ELDLiveRecord.Builder record(long sequenceId) {
        return RavenEld.ELDLiveRecord.newBuilder().setSequenceId(sequenceId).setTimestamp(1_700_000_000L);
    }

    @Test
    public void liveRecordReachesTheAppThenIdentityChanges() throws Exception {
        connect();
        // One notification carries telemetry and identity together; RavenELD turns it into one
        // record callback plus three identity callbacks.
        raven.notifyValue(RavenDevice.LIVE_DATA, record(7).setSpeed(Int32Value.of(88))
                .setEngineHours(FloatValue.of(2.01f)).setRpm(Int32Value.of(1400))
                .setLatitude(DoubleValue.of(45.5)).setLongitude(DoubleValue.of(-73.6))
                .setVin(StringValue.of("1FUJGLDR12LM12345")).setRavenSerial(StringValue.of("RV100"))
                .setRavenFirmware(StringValue.of("1.2.3")).build().toByteArray());

        RavenELDRecord first = events.next("onLiveRecord");
        assertEquals(7, first.getSequenceId());
        assertEquals(Integer.valueOf(88), first.getSpeed());
        // Engine hours become whole minutes by rounding: 2.01f is slightly under 2.01, and 60
        // times it is about 120.6, reported as 121 where truncation would give 120.
        assertEquals(Integer.valueOf(121), first.getEngineMinutes());
        assertEquals(Integer.valueOf(1400), first.getRpm());
        // The odometer was never set on record 7, so it stays null.
        assertNull(first.getOdometer());
        assertEquals(45.5, first.getLatitude(), 0);
        assertEquals(-73.6, first.getLongitude(), 0);
        // The identity callbacks follow the record's onLiveRecord, in the order VIN, serial,
        // firmware.
        assertEquals("1FUJGLDR12LM12345", events.next("onVinUpdated"));
        assertEquals("RV100", events.next("onRavenSerialUpdated"));
        assertEquals("1.2.3", events.next("onRavenFirmwareVersionUpdated"));

        // an empty VIN keeps the last one, a repeated serial is not reported, an empty firmware is
        raven.notifyValue(RavenDevice.LIVE_DATA, record(8).setVin(StringValue.of(""))
                .setRavenSerial(StringValue.of("RV100")).setRavenFirmware(StringValue.of("")).build().toByteArray());
        RavenELDRecord second = events.next("onLiveRecord");
        assertNull(second.getSpeed());
        assertNull(second.getEngineMinutes());
        assertEquals("", events.next("onRavenFirmwareVersionUpdated"));
        // Record 9 repeats the stored VIN, so it brings no onVinUpdated; noDataWithin(500) then
        // checks that no callback at all follows the record.
        raven.notifyValue(RavenDevice.LIVE_DATA, record(9).setVin(StringValue.of("1FUJGLDR12LM12345")).build().toByteArray());
        assertEquals(9, ((RavenELDRecord) events.next("onLiveRecord")).getSequenceId());
        assertTrue(events.noDataWithin(500));
        // The getters still hold the first VIN and serial, so the empty VIN in record 8 did not
        // overwrite the stored value.
        assertEquals("1FUJGLDR12LM12345", eld.getVin());
        assertEquals("RV100", eld.getRavenSerial());
    }

    @Test
    public void unparsableLiveRecordIsDropped() throws Exception {
        connect();
        // These bytes fail protobuf parsing and are dropped without a callback and without
        // breaking the link. The next onLiveRecord carries sequence id 3 from the valid record
        // that follows.
        raven.notifyValue(RavenDevice.LIVE_DATA, new byte[]{(byte) 0xFF, (byte) 0xFF, 0x01});
        raven.notifyValue(RavenDevice.LIVE_DATA, record(3).build().toByteArray());
        assertEquals(3, ((RavenELDRecord) events.next("onLiveRecord")).getSequenceId());
    }

    @Test
    public void tripListsAndTripRecords() throws Exception {
        connect();
        // notifyLength announces a total size on TRIP_CONTROL and then sends the given chunks on
        // TRIP_DATA. A length of 0 with no chunks still yields an empty trip list rather than no
        // callback.
        raven.notifyLength(RavenDevice.TRIP_CONTROL, RavenDevice.TRIP_DATA, 0);
        assertTrue(((List<?>) events.next("onUnidentifiedDriverTripList")).isEmpty());

        byte[] trips = RavenEld.ELDUnidentifiedDriverTripList.newBuilder()
                .addTrips(RavenEld.ELDUnidentifiedDriverTrip.newBuilder().setTripId(41).setStartTime(1000)
                        .setLastRecordTime(2000).setIsActive(false))
                .addTrips(RavenEld.ELDUnidentifiedDriverTrip.newBuilder().setTripId(42).setStartTime(3000)
                        .setLastRecordTime(4000).setIsActive(true))
                .build().toByteArray();
        // The encoded list is split after byte 10 into two notifications. RavenELD has to hold the
        // first chunk until the announced trips.length bytes have arrived, and only then can both
        // trips parse.
        raven.notifyLength(RavenDevice.TRIP_CONTROL, RavenDevice.TRIP_DATA, trips.length,
                Arrays.copyOfRange(trips, 0, 10), Arrays.copyOfRange(trips, 10, trips.length));
        List<RavenUnidentifiedDriverTrip> list = events.next("onUnidentifiedDriverTripList");
        assertEquals(2, list.size());
        assertEquals(41, list.get(0).getTripId());
        assertEquals(1000, list.get(0).getStartTime());
        assertEquals(2000, list.get(0).getLastRecordTime());
        assertFalse(list.get(0).isActive());
        assertEquals(42, list.get(1).getTripId());
        assertTrue(list.get(1).isActive());

        byte[] records = RavenEld.ELDUnidentifiedDriverRecordList.newBuilder().setTripId(42)
                .addRecords(record(1).setOdometer(Int32Value.of(5000)))
                .addRecords(record(2).setOdometer(Int32Value.of(5003)))
                .build().toByteArray();
        // Record lists arrive whole in a single RECORD_DATA notification, with no length announced
        // first, unlike trip lists.
        raven.notifyValue(RavenDevice.RECORD_DATA, records);
        // Records keep their protobuf order and fields, so index 0 carries odometer 5000 and index
        // 1 has sequence id 2.
        RavenUnidentifiedDriverTripRecordList tripRecords = events.next("onUnidentifiedDriverRecordList");
        assertEquals(42, tripRecords.getTripId());
        assertEquals(2, tripRecords.getRecords().size());
        assertEquals(Integer.valueOf(5000), tripRecords.getRecords().get(0).getOdometer());
        assertEquals(2, tripRecords.getRecords().get(1).getSequenceId());
    }

    @Test
    public void dtcListsDecodeSpnAndFmiForJ1939Only() throws Exception {
        connect();
        // The builder is reused and only the pid changes between the two notifications, so any
        // difference in decoding comes from the pid alone.
        RavenObd.OBDDTCList.Builder list = RavenObd.OBDDTCList.newBuilder().setSourceAddr(0).setLamp(4).setFlash(1)
                .addDtc(RavenObd.OBDDTC.newBuilder().setCode("0006E03").setCount(2))
                .addDtc(RavenObd.OBDDTC.newBuilder().setCode("0006E").setCount(1));
        raven.notifyValue(RavenDevice.DTC_DATA, list.setPid(RavenObd.OBDParameterID.J1939_DM1).build().toByteArray());
        RavenDTCList j1939 = events.next("onDtcList");
        assertTrue(j1939.isJ1939());
        assertEquals(4, j1939.getLamp());
        RavenDTC dtc = j1939.getDtcList().get(0);
        // For J1939_DM1 the code is split into SPN and FMI: the first five characters 0006E read
        // as hex give SPN 110, and the last two, 03, give FMI 3.
        assertEquals(110, dtc.getSPN());
        assertEquals(3, dtc.getFMI());
        assertEquals(2, dtc.getCount());
        RavenDTC noFmi = j1939.getDtcList().get(1);
        assertEquals(110, noFmi.getSPN());
        // A five-character code has no FMI part, so FMI is -1 while the SPN is still decoded.
        assertEquals(-1, noFmi.getFMI());

        raven.notifyValue(RavenDevice.DTC_DATA,
                list.setPid(RavenObd.OBDParameterID.OBD_PARAMETER_ID_UNSPECIFIED).build().toByteArray());
        RavenDTC other = ((RavenDTCList) events.next("onDtcList")).getDtcList().get(0);
        // With the unspecified pid the same code is not decoded, and SPN and FMI both stay -1.
        assertEquals(-1, other.getSPN());
        assertEquals(-1, other.getFMI());
    }

    @Test
    public void requestsNeedAConnectionAndAreWrittenToTheDevice() throws Exception {
        // Both requests return false before connect().
        assertFalse(eld.requestUnassignedTripList(null, true));
        assertFalse(eld.requestUnassignedDriverRecordsFromTripId(42, false));

        connect();
        assertTrue(eld.requestUnassignedDriverRecordsFromTripId(42, true));
        // A true return is followed by the completion callback, which carries the write result,
        // true here.
        assertEquals(true, events.next("onSendTripRecordRequestComplete"));
        byte[] expected = RavenEld.ELDUnidentifiedTripRecordsRequest.newBuilder().setIsRequested(true).setTripId(42)
                .build().toByteArray();
        // written() joins every write to the characteristic, so the comparison holds whether the
        // request went out in one write or several.
        assertArrayEquals(expected, written(RavenDevice.RECORD_REQUEST_DATA));

        assertTrue(eld.requestUnassignedTripList(1_600_000_000L, true));
        assertEquals(true, events.next("onSendTripListRequestComplete"));
        // The trip list request is parsed back rather than compared byte for byte: newerThan
        // carries the timestamp passed in, and isActive carries the boolean.
        RavenEld.ELDUnidentifiedTripListRequest sent = RavenEld.ELDUnidentifiedTripListRequest.parseFrom(
                written(RavenDevice.TRIP_REQUEST_DATA));
        assertEquals(1_600_000_000L, sent.getNewerThan());
        assertTrue(sent.getIsActive());

        // With the shadow GATT's write result set to 1, the request still returns true but the
        // completion callback reports false. The return value only says the request was issued;
        // the write outcome comes later through the callback.
        shadowOf(raven.gatt()).setWriteCharacteristicResult(1);
        assertTrue(eld.requestUnassignedTripList(null, false));
        assertEquals(false, events.next("onSendTripListRequestComplete"));
    }

    /**
     * Rebuilds what was sent to one characteristic by appending, in write order, the value of
     * every recorded write with that UUID. The loop runs under the list's own lock.
     */
    private byte[] written(java.util.UUID uuid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (raven.writes) {
            for (RavenDevice.Write write : raven.writes) {
                if (write.uuid.equals(uuid)) {
                    out.write(write.value, 0, write.value.length);
                }
            }
        }
        return out.toByteArray();
    }
}
