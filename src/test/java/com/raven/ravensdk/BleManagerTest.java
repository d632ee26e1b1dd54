/*
 * Drives BleManager against RavenDevice fakes on Robolectric's Bluetooth shadows and reads what it
 * reports through Events. Each test calls connectToDevice or discoverRavens and then plays the
 * device side with link, unlink, scan results or notifications. It then waits for the statuses and
 * data events that the manager emits on its own threads. Cases cover the status sequence,
 * reconnecting by name after a failure, discovery without duplicates, a lost link, a connect
 * timeout, chunked request writes and length-announced messages.
 */
package com.raven.ravensdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.raven.ravensdk.ble.BleConnection;
import com.raven.ravensdk.ble.BleManager;
import com.raven.ravensdk.ble.CharacteristicChannelOut;
import com.raven.ravensdk.ble.CommunicationServiceStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import utils.FreshApp;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    /**
     * JUnit creates the class afresh for each test, so every test has its own manager and event
     * queues.
     */
    private final BleManager manager = new BleManager(app, events);

    @Test
    public void statusFollowsTheLinkUntilDisconnect() throws Exception {
        RavenDevice raven = new RavenDevice("00:11:22:33:44:01", "RAVEN-1");
        manager.connectToDevice(raven.device);
        assertEquals(CommunicationServiceStatus.Connecting, events.nextStatus());
        raven.link();
        assertEquals(CommunicationServiceStatus.Connected, events.nextStatus());
        assertEquals(CommunicationServiceStatus.Connected, manager.getStatus());

        manager.disconnect();
        // Statuses may keep coming after disconnect; the loop re-reads the manager's status
        // whenever one arrives and stops after 300 ms of silence, so only the settled status is
        // asserted.
        CommunicationServiceStatus last = events.nextStatus();
        while (!events.noStatusWithin(300)) {
            last = manager.getStatus();
        }
        assertEquals(CommunicationServiceStatus.Disconnected, last);
        assertTrue(shadowOf(raven.gatt()).isClosed());
    }

    @Test
    public void errorTearsDownAndReconnectsByName() throws Exception {
        // Reconnecting goes through a scan, so the adapter is switched on and the scan and connect
        // permissions are granted first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        RavenDevice raven = new RavenDevice("00:11:22:33:44:02", "RAVEN-2");
        manager.connectToDevice(raven.device);
        assertEquals(CommunicationServiceStatus.Connecting, events.nextStatus());
        BluetoothGatt gatt = raven.gatt();

        // A failed service discovery is expected to close the GATT and move to Reconnecting.
        raven.callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        assertEquals(CommunicationServiceStatus.Reconnecting, events.nextStatus());
        assertTrue(shadowOf(gatt).isClosed());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A device with a different name is advertised before the right one, in every active scan,
        // to show that the reconnect picks its device by name.
        RavenDevice other = new RavenDevice("00:11:22:33:44:12", "RAVEN-12");
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            int callbackType = scan.scanSettings().getCallbackType();
            scan.scanCallback().onScanResult(callbackType, advert(other));
            scan.scanCallback().onScanResult(callbackType, advert(raven));
        }
        // Runs the work the scan callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for a second GATT to the same device, while the other device must have none.
        assertTrue(raven.gatt(2) != gatt);
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        raven.link();
        assertEquals(CommunicationServiceStatus.Connected, events.nextStatus());
    }

    @Test
    public void discoveryReportsEachDeviceOnceThoughTheyShareAName() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        RavenDevice first = new RavenDevice("00:11:22:33:44:09", "RAVEN");
        RavenDevice second = new RavenDevice("00:11:22:33:44:10", "RAVEN");
        // Two devices share one name and the first advertises twice; exactly two onDeviceFound
        // events, one per device in advert order, and nothing more within 300 ms are expected.
        manager.discoverRavens(0);
        assertEquals(CommunicationServiceStatus.Scanning, events.nextStatus());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            int callbackType = scan.scanSettings().getCallbackType();
            scan.scanCallback().onScanResult(callbackType, advert(first));
            scan.scanCallback().onScanResult(callbackType, advert(first));
            scan.scanCallback().onScanResult(callbackType, advert(second));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first.device, events.next("onDeviceFound"));
        assertEquals(second.device, events.next("onDeviceFound"));
        assertTrue(events.noDataWithin(300));
    }

    /** What the device advertises: the Raven service and its name. */
    private static ScanResult advert(RavenDevice raven) {
        // In BLE advertising data a 128-bit service UUID goes least significant byte first, so the
        // low 64 bits are written before the high ones, both little-endian.
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(RavenDevice.SERVICE.getLeastSignificantBits()).putLong(RavenDevice.SERVICE.getMostSignificantBits());
        byte[] name = raven.device.getName().getBytes(StandardCharsets.US_ASCII);
        // Two AD structures, each a length byte covering type and data, then the type: 17 covers
        // type 0x07 (complete 128-bit UUID list) plus 16 bytes, and name length + 1 covers type
        // 0x09 (complete local name) plus the name; 2 + 16 + 2 = 20 fixed bytes, so "RAVEN-12"
        // needs 28.
        ByteBuffer advert = ByteBuffer.allocate(20 + name.length);
        advert.put((byte) 17).put((byte) 0x07).put(uuid.array()).put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return new ScanResult(raven.device, ScanRecord.parseFromBytes(advert.array()), -60, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void lostLinkWithoutANameEndsInConnectionLost() throws Exception {
        // A device whose name is null.
        RavenDevice nameless = new RavenDevice("00:11:22:33:44:03", null);
        manager.connectToDevice(nameless.device);
        assertEquals(CommunicationServiceStatus.Connecting, events.nextStatus());
        nameless.link();
        assertEquals(CommunicationServiceStatus.Connected, events.nextStatus());
        Intent adapterState = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // While connected the manager holds exactly one receiver for adapter state changes, and
        // after the link is lost it must hold none.
        assertEquals(1, shadowOf(app).getReceiversForIntent(adapterState).size());
        nameless.unlink();
        // Without a name, the lost link is expected to end in ConnectionLost, and the receiver is
        // removed.
        assertEquals(CommunicationServiceStatus.ConnectionLost, events.nextStatus());
        assertTrue(shadowOf(app).getReceiversForIntent(adapterState).isEmpty());
    }

    @Test
    public void timeoutDisconnectsOnlyWhileStillConnecting() throws Exception {
        RavenDevice silent = new RavenDevice("00:11:22:33:44:04", "RAVEN-4");
        // A device that never links: the manager is expected to give up on its own, going from
        // Connecting to Disconnected, and then report nothing more.
        manager.connectToDevice(23, 1, silent.device);
        assertEquals(CommunicationServiceStatus.Connecting, events.nextStatus());
        assertEquals(CommunicationServiceStatus.Disconnected, events.nextStatus());
        assertTrue(events.noStatusWithin(300));

        RavenDevice raven = new RavenDevice("00:11:22:33:44:05", "RAVEN-5");
        manager.connectToDevice(23, 1, raven.device);
        assertEquals(CommunicationServiceStatus.Connecting, events.nextStatus());
        // After Connected, no status at all may follow within 1.5 s, so the timeout does not act
        // on an established link.
        raven.link();
        assertEquals(CommunicationServiceStatus.Connected, events.nextStatus());
        assertTrue(events.noStatusWithin(1500));
    }

    @Test
    public void requestIsWrittenAsLengthThenChunksOfMtuLessThree() throws Exception {
        RavenDevice raven = new RavenDevice("00:11:22:33:44:06", "RAVEN-6");
        // Chunks come out at 27 bytes, three less than the 30 passed here.
        manager.connectToDevice(30, 0, raven.device);
        raven.link();
        assertEquals(CommunicationServiceStatus.Connected, manager.getStatus());
        // Each byte equals its index, so the last byte of the last chunk must be 44.
        byte[] request = new byte[45];
        for (int i = 0; i < request.length; i++) {
            request[i] = (byte) i;
        }

        assertTrue(manager.getTripList(request));
        assertEquals(true, events.next("onSendTripRequestComplete"));
        List<RavenDevice.Write> writes = new ArrayList<>();
        // The link's ready write is recorded too, so only the two request characteristics are
        // kept; iterating the synchronized list needs its lock.
        synchronized (raven.writes) {
            for (RavenDevice.Write write : raven.writes) {
                if (write.uuid.equals(RavenDevice.TRIP_REQUEST_CONTROL) || write.uuid.equals(RavenDevice.TRIP_REQUEST_DATA)) {
                    writes.add(write);
                }
            }
        }
        // For 45 bytes the length goes to the control characteristic as a 4-byte little-endian
        // value, and the data follows as 27 + 18 bytes.
        assertEquals(3, writes.size());
        assertEquals(RavenDevice.TRIP_REQUEST_CONTROL, writes.get(0).uuid);
        assertArrayEquals(new byte[]{45, 0, 0, 0}, writes.get(0).value);
        assertEquals(RavenDevice.TRIP_REQUEST_DATA, writes.get(1).uuid);
        assertEquals(27, writes.get(1).value.length);
        assertEquals(18, writes.get(2).value.length);
        assertEquals(44, writes.get(2).value[17]);

        // A nonzero write result makes the write fail, and the completion is reported as false.
        shadowOf(raven.gatt()).setWriteCharacteristicResult(1);
        assertTrue(manager.getRecordsFromTripId(request));
        assertEquals(false, events.next("onSendRecordRequestComplete"));
        // the refused write leaves the channel free for the next request
        shadowOf(raven.gatt()).setWriteCharacteristicResult(0);
        assertTrue(manager.getRecordsFromTripId(request));
        assertEquals(true, events.next("onSendRecordRequestComplete"));
    }

    @Test
    public void aConnectionLinkedAgainStartsWithNothingPending() throws Exception {
        RavenDevice raven = new RavenDevice("00:11:22:33:44:08", "RAVEN-8");
        manager.connectToDevice(raven.device);
        raven.link();
        // Takes the manager's connection object so it can be connected again directly after the
        // link drops.
        BleConnection connection = FreshApp.field(manager, "connection");
        // more bytes than announced: the read never completes, and times out while the link is down
        raven.notifyLength(RavenDevice.DTC_CONTROL, RavenDevice.DTC_DATA, 2, new byte[]{1, 2, 3});
        raven.unlink();
        // Sleeps past that timeout before connecting the same object again.
        Thread.sleep(5500);
        connection.connect();
        raven.link();
        // A new request must succeed, so nothing left from the earlier read blocks it.
        assertTrue(manager.getTripList(new byte[]{1}));
        assertEquals(true, events.next("onSendTripRequestComplete"));
    }

    @Test
    public void requestChannelKnowsItsCharacteristicsByUuid() {
        // Built with no GATT, only to ask which characteristics it handles.
        CharacteristicChannelOut channel = new CharacteristicChannelOut(null,
                new BluetoothGattCharacteristic(RavenDevice.TRIP_REQUEST_DATA, 0, 0),
                new BluetoothGattCharacteristic(RavenDevice.TRIP_REQUEST_CONTROL, 0, 0), 20, "trips");
        // This UUID equals the control one but is a separate instance, so the match must be by
        // value, not identity.
        UUID control = UUID.fromString(RavenDevice.TRIP_REQUEST_CONTROL.toString());
        assertTrue(channel.handlesCharacteristic(new BluetoothGattCharacteristic(control, 0, 0)));
    }

    @Test
    public void lengthAnnouncedMessageOverflowIsDropped() throws Exception {
        RavenDevice raven = new RavenDevice("00:11:22:33:44:07", "RAVEN-7");
        manager.connectToDevice(raven.device);
        raven.link();
        // An announced length of 4, read as two 2-byte chunks, arrives as one 4-byte buffer; both
        // onDtcList overloads share one event name, so the cast picks the buffer form.
        raven.notifyLength(RavenDevice.DTC_CONTROL, RavenDevice.DTC_DATA, 4, new byte[]{1, 2}, new byte[]{3, 4});
        assertEquals(4, ((java.nio.ByteBuffer) events.next("onDtcList")).array().length);
        // Three bytes against an announced 2: nothing may be reported within one second.
        raven.notifyLength(RavenDevice.DTC_CONTROL, RavenDevice.DTC_DATA, 2, new byte[]{1, 2, 3});
        assertTrue(events.noDataWithin(1000));
    }
}
