package com.raven.ravensdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galnerex.raven.RavenEld;
import com.galnerex.raven.RavenObd;
import com.raven.ravensdk.ble.BleManager;
import com.raven.ravensdk.ble.CommunicationServiceStatus;
import com.raven.ravensdk.util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to the Raven ELD BLE device.
 */
public class RavenELD {

    /** Logger class. */
    private final Logger logger = Logger.getInstance();

    /**
     * Callback interface to communicate with the application.
     */
    public interface AppCallbacks {
        /**
         * Called when a Raven device is found during a scan.
         * @param device The BluetoothDevice that was found.
         * @param rssi The RSSI of the found device.
         */
        void onDeviceFound(BluetoothDevice device, int rssi);

        /**
         * Called when the connection status with the ELD changes.
         * @param status The new connection status.
         */
        void onConnectionUpdated(CommunicationServiceStatus status);

        /**
         * Called when a new VIN is received from the ELD.
         * @param vin The new VIN.
         */
        void onVinUpdated(String vin);

        /**
         * Called when a new Raven serial number is received.
         * @param ravenSerial The new Raven serial number.
         */
        void onRavenSerialUpdated(String ravenSerial);

        /**
         * Called when a new Raven firmware version is received.
         * @param ravenFirmwareVersion The new Raven firmware version.
         */
        void onRavenFirmwareVersionUpdated(String ravenFirmwareVersion);

        /**
         * Called when a new live ELD record is received.
         * @param record The new record.
         */
        void onLiveRecord(RavenELDRecord record);

        /**
         * Called when a list of unidentified driver trips is received.
         * @param trips The list of trips.
         */
        void onUnidentifiedDriverTripList(List<RavenUnidentifiedDriverTrip> trips);

        /**
         * Called when the request to send a trip list is complete.
         * @param success True if the request was successful, false otherwise.
         */
        void onSendTripListRequestComplete(boolean success);

        /**
         * Called when a list of unidentified driver trip records is received.
         * @param records The list of records.
         */
        void onUnidentifiedDriverRecordList(RavenUnidentifiedDriverTripRecordList records);

        /**
         * Called when the request to send a trip record list is complete.
         * @param success True if the request was successful, false otherwise.
         */
        void onSendTripRecordRequestComplete(boolean success);

        /**
         * Called when a list of DTCs is received.
         * @param dtcs The list of DTCs.
         */
        void onDtcList(RavenDTCList dtcs);
    }

    /** Internal class to handle BLE operations. */
    private final BleManager bleManager;

    /** Callback to the application. */
    private final AppCallbacks appCallbacks;

    /** The VIN of the connected vehicle. */
    private String vin;

    /** The serial number of the connected Raven device. */
    private String ravenSerial;

    /** The firmware version of the connected Raven device. */
    private String ravenFirmwareVersion;

    /**
     * Helper function to parse a live record from the ELD.
     * @param eld The ELD instance.
     * @param record The live record.
     * @return A RavenELDRecord.
     */
    public static RavenELDRecord toRecord(RavenELD eld, RavenEld.ELDLiveRecord record) {
        // Each optional field becomes null when absent rather than taking the protobuf default, so
        // callers can tell a missing value from a real zero. Sequence ID and timestamp are passed
        // as-is.
        Integer speed = record.hasSpeed() ? record.getSpeed().getValue() : null;
        Float engineHours = record.hasEngineHours() ? record.getEngineHours().getValue() : null;
        Integer odometer = record.hasOdometer() ? record.getOdometer().getValue() : null;
        Integer rpm = record.hasRpm() ? record.getRpm().getValue() : null;
        Double longitude = record.hasLongitude() ? record.getLongitude().getValue() : null;
        Double latitude = record.hasLatitude() ? record.getLatitude().getValue() : null;
        Float accuracy = record.hasAccuracy() ? record.getAccuracy().getValue() : null;
        Float bearing = record.hasBearing() ? record.getBearing().getValue() : null;
        Integer calculatedOdometer = record.hasCalculatedOdometer() ? record.getCalculatedOdometer().getValue() : null;
        Float calculatedEngineHours = record.hasCalculatedEngineHours() ? record.getCalculatedEngineHours().getValue() : null;
        // Engine hours become whole minutes, rounded to nearest: 1.5 h gives 90, and 2.01 h gives
        // 120.6, rounded to 121. Null hours stay null.
        Integer engineMinutes = engineHours != null ? Math.round(engineHours * 60) : null;
        Integer calculatedEngineMinutes = calculatedEngineHours != null ?  Math.round(calculatedEngineHours * 60) : null;

        // Latitude is passed before longitude, the reverse of the order they are read above, and
        // both engine values go in as minutes, not hours.
        return new RavenELDRecord(
                record.getSequenceId(),
                record.getTimestamp(),
                speed,
                engineMinutes,
                odometer,
                rpm,
                latitude,
                longitude,
                accuracy,
                bearing,
                calculatedOdometer,
                calculatedEngineMinutes);
    }

    /**
     * Gets the current log file path.
     * @return The full path to the log file.
     */
    public String getLogFilePath() {
        return logger.getFilepath();
    }

    /**
     * Disconnects from the ELD and cleans up the connection.
     */
    public void disconnect() {
        bleManager.disconnect();
    }

    /**
     * Discovers nearby Raven devices for the given duration.
     */
    public void discoverRavens(int durationSeconds) {
        bleManager.discoverRavens(durationSeconds);
    }

    /**
     * Connects to a specific Bluetooth device.
     * @param device The BluetoothDevice to connect to.
     */
    public void connectToDevice(BluetoothDevice device) {
        bleManager.connectToDevice(device);
    }

    /**
     * Sets whether the BLE manager should attempt to auto-reconnect.
     * @param autoreconnect True to enable auto-reconnect, false to disable.
     */
    public void setAutoReconnect(boolean autoreconnect) {
        bleManager.setAutoReconnect(autoreconnect);
    }

    /**
     * Gets the current connection status.
     * @return The current CommunicationServiceStatus.
     */
    public CommunicationServiceStatus getConnectionStatus() {
        return bleManager.getStatus();
    }

    /**
     * Gets the string representation of a CommunicationServiceStatus.
     * @param status The status to convert.
     * @return A string representing the status.
     */
    public String getCommunicationServiceStatusString(CommunicationServiceStatus status) {
        // Any status not listed returns UNKNOWN. A null status throws NullPointerException from
        // the switch.
        switch (status) {
            case Disconnected:
                return "DISCONNECTED";
            case PreconditionFailed:
                return "PRECONDITION FAILED";
            case Scanning:
                return "SCANNING";
            case ScanFailed:
                return "SCAN FAILED";
            case Connecting:
                return "CONNECTING";
            case Connected:
                return "CONNECTED";
            case Reconnecting:
                return "RECONNECTING";
            case ConnectionLost:
                return "CONNECTION LOST";
        }
        return "UNKNOWN";
    }

    /**
     * Gets the current VIN.
     * @return The VIN, or null if not available.
     */
    public String getVin() {
        return vin;
    }

    /**
     * Gets the current Raven serial number.
     * @return The serial number, or null if not available.
     */
    public String getRavenSerial() {
        return ravenSerial;
    }

    /**
     * Gets the current Raven firmware version.
     * @return The firmware version, or null if not available.
     */
    public String getRavenFirmwareVersion() {
        return ravenFirmwareVersion;
    }

    /**
     * Gets the SDK version.
     * @return The version string.
     */
    public String getSdkVersion() {
        // Update this version whenever you change the SDK
        return "0.7.0";
    }

    /**
     * Scans for, and connects to, the first Raven device found.
     */
    public void scanForAndConnectToAny() {
        bleManager.scanForAndConnectToAny();
    }

    /**
     * Scans for, and connects to, the first Raven device found within a specific timeframe.
     * @param mtu The MTU to request once connected.
     * @param timeoutSeconds The connection timeout in seconds.
     */
    public void scanForAndConnectToAny(int mtu, int timeoutSeconds) {
        bleManager.scanForAndConnectToAny(mtu, timeoutSeconds);
    }

    /**
     * Scans for and connects to a Raven device with a specific name.
     * @param deviceName The name of the device to connect to.
     */
    public void scanForAndConnectToDeviceName(String deviceName) {
        bleManager.scanForAndConnectToDeviceName(deviceName);
    }

    /**
     * Scans for and connects to a Raven device with a specific name within a timeframe.
     * @param mtu The MTU to request once connected.
     * @param timeoutSeconds The connection timeout in seconds.
     * @param deviceName The name of the device to connect to.
     */
    public void scanForAndConnectToDeviceName(int mtu, int timeoutSeconds, String deviceName) {
        bleManager.scanForAndConnectToDeviceName(mtu, timeoutSeconds, deviceName);
    }

    /**
     * Connects to a specific Bluetooth device with a timeout.
     * @param mtu The MTU to request once connected.
     * @param timeoutSeconds The connection timeout in seconds.
     * @param device The BluetoothDevice to connect to.
     */
    public void connectToDevice(int mtu, int timeoutSeconds, BluetoothDevice device) {
        bleManager.connectToDevice(mtu, timeoutSeconds, device);
    }

    /**
     * Deletes the current log file.
     */
    public void clearLogFile() {
        logger.clearLogFile();
    }

    /**
     * Requests unassigned trips since a specific time.
     * @param epochTimestampSeconds The timestamp to request trips from in seconds, or null for the last 30 days.
     * @param activeTripsOnly Whether to request only active trips.
     * @return True if the request was sent, false otherwise.
     */
    public boolean requestUnassignedTripList(Long epochTimestampSeconds, boolean activeTripsOnly) {
        // A null start defaults to 30 days before now in epoch seconds, subtracting 30 * 24 * 60 *
        // 60 = 2,592,000. The product is computed in int and fits easily.
        if (epochTimestampSeconds == null) {
            epochTimestampSeconds = (System.currentTimeMillis() / 1000) - 30 * 24 * 60 * 60;
        }

        RavenEld.ELDUnidentifiedTripListRequest listRequest = RavenEld.ELDUnidentifiedTripListRequest.newBuilder()
                .setNewerThan(epochTimestampSeconds)
                .setIsActive(activeTripsOnly)
                .build();
        // The return value comes straight from bleManager. The trips themselves are delivered
        // separately through onUnidentifiedDriverTripList.
        return bleManager.getTripList(listRequest.toByteArray());
    }

    /**
     * Requests records for an unassigned trip.
     * @param tripId The ID of the trip to request records for.
     * @param fromEnd True to start from the end of the trip, false from the beginning.
     * @return True if the request was sent, false otherwise.
     */
    public boolean requestUnassignedDriverRecordsFromTripId(long tripId, boolean fromEnd) {
        // fromEnd is carried in the request's IsRequested field. The records arrive separately
        // through onUnidentifiedDriverRecordList.
        RavenEld.ELDUnidentifiedTripRecordsRequest listRequest = RavenEld.ELDUnidentifiedTripRecordsRequest.newBuilder()
                .setIsRequested(fromEnd)
                .setTripId(tripId)
                .build();
        return bleManager.getRecordsFromTripId(listRequest.toByteArray());
    }

    /**
     * Constructor. Passes in callback object to transfer data back to the app.
     *
     * @param appContext    The application context, required for BLE operations.
     * @param aCallbacks    Callbacks Java object for transferring data to the app.
     * @param logDuration   Logger duration preference (see logger for criteria)
     *
     */
    public RavenELD(@NonNull Context appContext, @NonNull AppCallbacks aCallbacks, int logDuration) {
        // These callbacks turn raw BLE payloads into SDK types before forwarding them to the app.
        // A payload that fails to parse is logged and dropped, and the app gets no callback for
        // it.
        BleManager.Callbacks callbacks = new BleManager.Callbacks() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int rssi) {
                logger.i("RavenELD", String.format("onDeviceFound: %s", device.getAddress()));

                // forward event to the app immediately
                aCallbacks.onDeviceFound(device, rssi);
            }

            @Override
            public void onConnectionUpdated(CommunicationServiceStatus status) {
                // The string form is only for the log; the app receives the enum itself.
                logger.i("RavenELD", String.format("onConnectionUpdated: %s", getCommunicationServiceStatusString(status)));

                // forward event to the app immediately
                aCallbacks.onConnectionUpdated(status);
            }

            @Override
            public void onLiveRecord(ByteBuffer payload) {
                try {
                    // array() returns the whole backing array regardless of position and limit, so
                    // the buffer must be array-backed and hold exactly one encoded message.
                    RavenEld.ELDLiveRecord record = RavenEld.ELDLiveRecord.parseFrom(payload.array());

                    RavenELDRecord eldRecord = RavenELD.toRecord(RavenELD.this, record);

                    // The record reaches the app before any VIN, serial or firmware change it
                    // carries is reported, so onLiveRecord fires first for the same record.
                    logger.i("RavenELD", String.format("Record received: ID: %d", eldRecord.getSequenceId()));

                    // forward to callback ASAP
                    aCallbacks.onLiveRecord(eldRecord);

                    // The VIN is replaced only by a non-empty, different value. An empty VIN keeps
                    // the last known one, and a repeated VIN does not fire onVinUpdated again.
                    if (record.hasVin() && record.getVin().getValue() != null && record.getVin().getValue().length() > 0 &&
                            !record.getVin().getValue().equals(vin)) {

                        RavenELD.this.vin = record.getVin().getValue();

                        logger.i("RavenELD", String.format("Vin received: %s", vin));

                        // forward to callback ASAP
                        aCallbacks.onVinUpdated(vin);
                    }

                    // Unlike the VIN, any present value that differs replaces the serial, even an
                    // empty one, and fires onRavenSerialUpdated.
                    if (record.hasRavenSerial() && (ravenSerial == null || !ravenSerial.equals(record.getRavenSerial().getValue()))) {
                        ravenSerial = record.getRavenSerial().getValue();

                        logger.i("RavenELD", String.format("Serial received: %s", ravenSerial));

                        // forward to callback ASAP
                        aCallbacks.onRavenSerialUpdated(ravenSerial);
                    }

                    // Firmware follows the same rule as the serial: a present, differing value,
                    // even an empty one, replaces it and fires the callback.
                    if (record.hasRavenFirmware() && (ravenFirmwareVersion == null || !ravenFirmwareVersion.equals(record.getRavenFirmware().getValue()))) {
                        ravenFirmwareVersion = record.getRavenFirmware().getValue();

                        logger.i("RavenELD", String.format("F/W version received: %s", ravenFirmwareVersion));

                        // forward to callback ASAP
                        aCallbacks.onRavenFirmwareVersionUpdated(ravenFirmwareVersion);
                    }
                } catch (InvalidProtocolBufferException e) {
                    logger.e("RavenELD", String.format("Error parsing eld live record: %s", e.getMessage()));
                }
            }

            @Override
            public void onSendTripRequestComplete(boolean status) {
                logger.i("RavenELD", "onSendTripRequestComplete");
                aCallbacks.onSendTripListRequestComplete(status);
            }

            @Override
            public void onSendRecordRequestComplete(boolean status) {
                logger.i("RavenELD", "onSendRecordRequestComplete");
                aCallbacks.onSendTripRecordRequestComplete(status);
            }

            @Override
            public void onTripList(ByteBuffer payload) {
                try {
                    ArrayList<RavenUnidentifiedDriverTrip> tripList = new ArrayList<>();

                    // An empty payload skips parsing and still delivers an empty trip list to the
                    // app.
                    if (payload.array().length > 0) {
                        RavenEld.ELDUnidentifiedDriverTripList list = RavenEld.ELDUnidentifiedDriverTripList.parseFrom(payload.array());
                        for (RavenEld.ELDUnidentifiedDriverTrip trip : list.getTripsList()) {
                            RavenUnidentifiedDriverTrip unidentifiedTrip = new RavenUnidentifiedDriverTrip(trip.getTripId(), trip.getStartTime(), trip.getLastRecordTime(), trip.getIsActive());
                            tripList.add(unidentifiedTrip);
                        }
                    }

                    logger.i("RavenELD", String.format("TripList received: %d entries", tripList.size()));

                    // forward to callback ASAP
                    aCallbacks.onUnidentifiedDriverTripList(tripList);
                } catch (InvalidProtocolBufferException e) {
                    logger.e("RavenELD", String.format("Error parsing trip list: %s", e.getMessage()));
                }
            }

            @Override
            public void onRecordList(ByteBuffer payload) {
                try {
                    // There is no empty-payload shortcut here. An empty payload parses as a
                    // default message, giving an empty record list.
                    RavenEld.ELDUnidentifiedDriverRecordList recordList = RavenEld.ELDUnidentifiedDriverRecordList.parseFrom(payload.array());
                    ArrayList<RavenELDRecord> records = new ArrayList<>();

                    // Records keep the order they have in the payload.
                    for (RavenEld.ELDLiveRecord record : recordList.getRecordsList()) {
                        // convert to RavenELDRecord
                        RavenELDRecord eldRecord = RavenELD.toRecord(RavenELD.this, record);

                        records.add(eldRecord);
                    }

                    RavenUnidentifiedDriverTripRecordList tripRecordList = new RavenUnidentifiedDriverTripRecordList(recordList.getTripId(), records);

                    logger.i("RavenELD", String.format("RecordList received: %d entries", tripRecordList.getRecords().size()));

                    // forward to callback ASAP
                    aCallbacks.onUnidentifiedDriverRecordList(tripRecordList);
                } catch (InvalidProtocolBufferException e) {
                    logger.e("RavenELD", String.format("Error parsing record list: %s", e.getMessage()));
                }
            }

            @Override
            public void onDtcList(ByteBuffer payload) {
                try {
                    RavenObd.OBDDTCList dtcList = RavenObd.OBDDTCList.parseFrom(payload.array());

                    List<RavenDTC> dtcs = new ArrayList<RavenDTC>();

                    // J1939 is decided once per list from the pid and applied to every DTC in it,
                    // so SPN and FMI decoding is all or nothing per list.
                    boolean j1939 = dtcList.getPid() == RavenObd.OBDParameterID.J1939_DM1;

                    for (RavenObd.OBDDTC obdDTC : dtcList.getDtcList()) {
                        RavenDTC dtc = new RavenDTC(obdDTC.getCode(), obdDTC.getCount(), j1939);
                        dtcs.add(dtc);
                    }

                    // The cast holds because dtcs is built as an ArrayList above. Changing that
                    // type would make this fail at runtime.
                    RavenDTCList ravenDTCList = new RavenDTCList(dtcList.getPid(), dtcList.getSourceAddr(), dtcList.getLamp(), dtcList.getFlash(), (ArrayList) dtcs);
                    logger.i("RavenELD", String.format("DTC List received: %d entries", ravenDTCList.getDtcList().size()));
                    // forward to callback ASAP
                    aCallbacks.onDtcList(ravenDTCList);
                } catch (InvalidProtocolBufferException e) {
                    logger.e("RavenELD", String.format("Error parsing dtc list: %s", e.getMessage()));
                }
            }
         };

        //initialize the bleManager
        bleManager = new BleManager(appContext, callbacks);

        logger.init(appContext, logDuration);

        // transfer callback object to this object
        appCallbacks = aCallbacks;

        // variables to keep track of
        vin = null;
        // Serial and firmware start null, so the first present value always fires its callback. A
        // null VIN never equals an incoming one, so the first non-empty VIN fires too.
        ravenSerial = null;
        ravenFirmwareVersion = null;
    }
}
