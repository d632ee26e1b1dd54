/*
 * Fakes a Raven device for BleManagerTest. Its constructor builds one primary service and installs
 * a GATT connection interceptor. Every GATT the SDK opens to the device then gets that service and
 * has its callback wrapped in a Recorder, and gatt keeps the newest one. Tests call link, unlink,
 * notifyValue or notifyLength, which act through that wrapped callback. Meanwhile the Recorder
 * feeds queued chunks to reads and logs writes, which link polls. gatt() and link() wait on the
 * SDK, so they only make sense after a connect call.
 */
package com.raven.ravensdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * A Raven device on Robolectric's Bluetooth shadows: it offers the ELD GATT service, links up and
 * sends its notifications through the connection's BluetoothGattCallback as Android does, and
 * records every characteristic write the SDK makes.
 */
public final class RavenDevice {
    /**
     * SERVICE is also what BleManagerTest's advert puts in scan records; the others are the
     * service's characteristics, most of them in data and control pairs.
     */
    static final UUID SERVICE = UUID.fromString("481e69e3-e763-475f-9275-dcd5f2c67432");
    static final UUID READY_WRITE = UUID.fromString("b891eead-64d8-468e-bccb-97a7287a08ea");
    static final UUID READY_NOTIFY = UUID.fromString("9598b97f-020c-4235-8963-60a6dd6ffae5");
    public static final UUID LIVE_DATA = UUID.fromString("c608fd9f-3b6d-4a18-b956-85842892c6d3");
    static final UUID LIVE_CONTROL = UUID.fromString("af157e6f-d976-4eb9-936d-8886c9eb4f98");
    static final UUID DTC_DATA = UUID.fromString("5e8825b3-0d49-42a0-9789-801e1653c143");
    static final UUID DTC_CONTROL = UUID.fromString("5efb4871-db6b-44f6-9558-a27c5792b7e7");
    static final UUID RECORD_DATA = UUID.fromString("0f548cf8-1f40-42d6-af58-855c8be6b4cd");
    static final UUID RECORD_CONTROL = UUID.fromString("2e584280-9a3f-4dae-ab0a-a6c1c294564a");
    static final UUID TRIP_DATA = UUID.fromString("6d2a2b4b-829b-4901-b01e-c063cb92e8f7");
    static final UUID TRIP_CONTROL = UUID.fromString("2e19e331-f4ce-4bbf-9610-6652676c2f7f");
    static final UUID RECORD_REQUEST_DATA = UUID.fromString("376b8104-b4ce-4d78-93a2-b5ae4ddb9130");
    static final UUID RECORD_REQUEST_CONTROL = UUID.fromString("9a612383-a865-4208-abfb-91a66c349f02");
    static final UUID TRIP_REQUEST_DATA = UUID.fromString("55db6c71-2205-4ba1-b8c0-1b8f3133e726");
    static final UUID TRIP_REQUEST_CONTROL = UUID.fromString("e92927c9-ef9c-4761-810e-1af299fc85e1");

    /** A characteristic write the SDK made. */
    static final class Write {
        final UUID uuid;
        final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }
    }

    public final BluetoothDevice device;
    /**
     * SDK callbacks add to this while tests read it, so it is a synchronized list, and iteration
     * holds its lock as readyPackets does.
     */
    final List<Write> writes = Collections.synchronizedList(new ArrayList<>());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Chunks queued by notifyLength for later reads, guarded by synchronizing on the deque itself.
     */
    private final Deque<byte[]> chunks = new ArrayDeque<>();
    /**
     * Volatile so the GATT stored by the interceptor is seen by the test thread; it stays null
     * until the SDK first connects.
     */
    private volatile BluetoothGatt gatt;

    public RavenDevice(String address, String name) {
        for (UUID uuid : new UUID[]{READY_WRITE, READY_NOTIFY, LIVE_DATA, LIVE_CONTROL, DTC_DATA, DTC_CONTROL,
                RECORD_DATA, RECORD_CONTROL, TRIP_DATA, TRIP_CONTROL, RECORD_REQUEST_DATA, RECORD_REQUEST_CONTROL,
                TRIP_REQUEST_DATA, TRIP_REQUEST_CONTROL}) {
            // Every characteristic gets the same read, write and notify properties and
            // permissions.
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // A null name is allowed and gives a nameless device.
        shadowOf(device).setName(name);
        // Runs for each GATT the SDK opens: the service is made discoverable and the callback
        // wrapped before events flow, and gatt then points at this newest connection, which
        // gatt(2) relies on after a reconnect.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).setGattCallback(new Recorder(shadowOf(newGatt).getGattCallback()));
            gatt = newGatt;
        });
    }

    /** Waits for the SDK to open its GATT connection number {@code count} to this device. */
    BluetoothGatt gatt(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds; if the count is never reached it
        // still returns the latest GATT, which may be an older one or null.
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().size() < count; i++) {
            Thread.sleep(50);
        }
        return gatt;
    }

    BluetoothGatt gatt() throws InterruptedException {
        return gatt(1);
    }

    /** The link comes up: Android reports STATE_CONNECTED, services and MTU follow; waits for the ready packet. */
    public void link() throws InterruptedException {
        // Counts ready writes first, so that a ready write from an earlier link does not end the
        // wait.
        int ready = readyPackets();
        shadowOf(gatt()).notifyConnection(device.getAddress());
        // Up to 100 polls at 50 ms; the wait ends as soon as one more ready write is recorded.
        for (int i = 0; i < 100 && readyPackets() == ready; i++) {
            Thread.sleep(50);
        }
    }

    private int readyPackets() {
        synchronized (writes) {
            int count = 0;
            for (Write write : writes) {
                count += write.uuid.equals(READY_WRITE) ? 1 : 0;
            }
            return count;
        }
    }

    /** The link drops. */
    void unlink() {
        // Uses the latest GATT without waiting, so the device must already have been linked.
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    BluetoothGattCallback callback() {
        return shadowOf(gatt).getGattCallback();
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    /** A message that fits one value: the data characteristic notifies and is read once. */
    public void notifyValue(UUID data, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristic(data);
        // The value is set on the characteristic and also passed to the callback directly.
        characteristic.setValue(value);
        callback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** A longer message: the control characteristic announces the length, the data is read in chunks. */
    void notifyLength(UUID control, UUID data, int length, byte[]... parts) {
        // Queues every part for the Recorder to hand out on reads; parts beyond the announced
        // length stay queued in order.
        synchronized (chunks) {
            Collections.addAll(chunks, parts);
        }
        // Presets the data characteristic with the first part, or with an empty value when no part
        // is given.
        characteristic(data).setValue(parts.length > 0 ? parts[0] : new byte[0]);
        BluetoothGattCharacteristic characteristic = characteristic(control);
        // The length goes in as an unsigned 32-bit little-endian value at offset 0, so 4 becomes
        // the bytes 4, 0, 0, 0.
        characteristic.setValue(length, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        callback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    /** Hands out the announced chunks one read at a time and records the SDK's writes. */
    private final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (chunks) {
                if (!chunks.isEmpty()) {
                    // Each read takes the next queued chunk; when the queue is empty the
                    // characteristic keeps its current value.
                    characteristic.setValue(chunks.poll());
                }
            }
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Copies the bytes so the record keeps the value as written, even if the array is
            // changed later.
            writes.add(new Write(characteristic.getUuid(), characteristic.getValue().clone()));
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        /**
         * Only this two-argument form is overridden and forwarded.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }
}
