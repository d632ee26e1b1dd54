/*
 * Keeps status changes and all other callbacks in two separate blocking queues, so a test can wait
 * for a status without consuming data events, and the reverse. Each data callback becomes a name
 * and value pair. next checks the name and returns the value, while the no-within methods report
 * silence. A wait for an expected event fails with an assertion after five seconds.
 */
package com.raven.ravensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothDevice;

import com.raven.ravensdk.ble.BleManager;
import com.raven.ravensdk.ble.CommunicationServiceStatus;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what the SDK reports to the app, in order, across its threads. */
final class Events implements RavenELD.AppCallbacks, BleManager.Callbacks {
    private final BlockingQueue<CommunicationServiceStatus> statuses = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> data = new LinkedBlockingQueue<>();

    CommunicationServiceStatus nextStatus() throws InterruptedException {
        // Waits up to five seconds, since callbacks can arrive from other threads after the
        // triggering call returns.
        CommunicationServiceStatus status = statuses.poll(5, TimeUnit.SECONDS);
        assertNotNull("no status reported", status);
        return status;
    }

    boolean noStatusWithin(long millis) throws InterruptedException {
        // A status that arrives within the window is taken off the queue and discarded, so callers
        // loop until this returns true.
        return statuses.poll(millis, TimeUnit.MILLISECONDS) == null;
    }

    @SuppressWarnings("unchecked")
    <T> T next(String name) throws InterruptedException {
        Object[] event = data.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + name, event);
        assertEquals(name, event[0]);
        return (T) event[1];
    }

    boolean noDataWithin(long millis) throws InterruptedException {
        return data.poll(millis, TimeUnit.MILLISECONDS) == null;
    }

    private void add(String name, Object value) {
        data.add(new Object[]{name, value});
    }

    @Override
    public void onConnectionUpdated(CommunicationServiceStatus status) {
        statuses.add(status);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        add("onDeviceFound", device);
    }

    @Override
    public void onVinUpdated(String vin) {
        add("onVinUpdated", vin);
    }

    @Override
    public void onRavenSerialUpdated(String ravenSerial) {
        add("onRavenSerialUpdated", ravenSerial);
    }

    @Override
    public void onRavenFirmwareVersionUpdated(String ravenFirmwareVersion) {
        add("onRavenFirmwareVersionUpdated", ravenFirmwareVersion);
    }

    @Override
    public void onLiveRecord(RavenELDRecord record) {
        add("onLiveRecord", record);
    }

    @Override
    public void onUnidentifiedDriverTripList(List<RavenUnidentifiedDriverTrip> trips) {
        add("onUnidentifiedDriverTripList", trips);
    }

    @Override
    public void onSendTripListRequestComplete(boolean success) {
        add("onSendTripListRequestComplete", success);
    }

    @Override
    public void onUnidentifiedDriverRecordList(RavenUnidentifiedDriverTripRecordList records) {
        add("onUnidentifiedDriverRecordList", records);
    }

    @Override
    public void onSendTripRecordRequestComplete(boolean success) {
        add("onSendTripRecordRequestComplete", success);
    }

    @Override
    public void onDtcList(RavenDTCList dtcs) {
        add("onDtcList", dtcs);
    }

    /**
     * Shares the "onDtcList" name with the other overload, so next cannot tell them apart and the
     * caller's cast decides; the two onLiveRecord overloads work the same way.
     */
    @Override
    public void onDtcList(ByteBuffer buffer) {
        add("onDtcList", buffer);
    }

    @Override
    public void onLiveRecord(ByteBuffer buffer) {
        add("onLiveRecord", buffer);
    }

    @Override
    public void onRecordList(ByteBuffer buffer) {
        add("onRecordList", buffer);
    }

    @Override
    public void onSendRecordRequestComplete(boolean ended) {
        add("onSendRecordRequestComplete", ended);
    }

    @Override
    public void onSendTripRequestComplete(boolean ended) {
        add("onSendTripRequestComplete", ended);
    }

    @Override
    public void onTripList(ByteBuffer buffer) {
        add("onTripList", buffer);
    }
}
