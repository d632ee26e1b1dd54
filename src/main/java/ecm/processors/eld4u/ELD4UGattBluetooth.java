/*
 * Connects to a BLE device that streams ECM readings as text notifications and feeds the parsed
 * values to ECMDataManager. connect opens GATT with the shared callback; on a successful
 * connection the callback discovers services, then enables notifications on the ECM characteristic
 * by writing its configuration descriptor. Each notification's text is appended to buffer, and
 * every complete record ending in "<\r" is split off and parsed by processECMCharacteristic. A
 * disconnect, whether from the device or from disconnect, closes the GATT handle and sets it to
 * null. Exceptions in any step are reported to Crashlytics rather than thrown.
 */
package ecm.processors.eld4u;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import ecm.data.ECMDataManager;
import ecm.data.ECMDoubleValue;
import ecm.data.ECMStringValue;
import ecm.processors.ProcessorsUtils;

import java.util.UUID;

import utils.MyApplication;
import utils.Utils;

public class ELD4UGattBluetooth {
    private final static String TAG = "ELD4UGattBluetooth";

    private BluetoothGatt mBluetoothGatt;
    /**
     * Lazily created single instance; getInstance also starts its receive buffer empty.
     */
    private static ELD4UGattBluetooth instance;

    /**
     * Holds received text not yet ended by a record terminator; connect resets it so a partial
     * record from an earlier link is not joined to new data.
     */
    private String buffer;

    public static ELD4UGattBluetooth getInstance() {
        try {
            if (instance == null) {
                instance = new ELD4UGattBluetooth();
                getInstance().buffer = "";
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".getInstance(): ", e.getMessage());
        }
        return instance;
    }

    private final UUID SERVICE_UUID = UUID.fromString("c9b88775-394a-49cc-a0e9-17d75c91a6a6");
    private final UUID ECM_UUID = UUID.fromString("c9b88775-394a-49cc-a0e9-17d75c91a6a6");
    /**
     * Standard Bluetooth client characteristic configuration descriptor, which must be written to
     * turn notifications on.
     */
    private final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Updated from the callback's connection events and by disconnect; isConnected reads it.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Expects at least 8 comma-separated fields: VIN at index 2, engine running at 3 (1 means
     * running), RPM at 4, odometer in km at 5, speed in km/h at 6 and engine hours at 7. Each
     * value is passed on only when it lies within the ProcessorsUtils bounds; the odometer and
     * speed are converted to miles and mph before the check. Records with 7 or fewer fields are
     * ignored.
     */
    private void processECMCharacteristic(String value) {
        try {
            String[] fields = value.split(",");
            // Do not validate checksum for now

            if (fields.length > 7) {
                // VIN
                String vin = fields[2];
                if (vin != null && vin.length() == ProcessorsUtils.MAX_VIN_LENGTH) {
                    ECMDataManager.getInstance().OnVIN(new ECMStringValue(vin));
                }
                // Engine Running
                int engineRunning = Integer.valueOf(fields[3]);
                ECMDataManager.getInstance().OnEngineState(engineRunning == 1);
                // RPM
                int rpmValue = Integer.parseInt(fields[4]);
                if (rpmValue >= ProcessorsUtils.MIN_RPM && rpmValue < ProcessorsUtils.MAX_RPM) {
                    ECMDataManager.getInstance().OnRPM(new ECMDoubleValue(rpmValue), false);
                }
                // Odometer
                double odometerValue = Utils.ConvertKmToMiles(Double.valueOf(fields[5]));
                if (odometerValue < ProcessorsUtils.MAX_ODOMETER) {
                    ECMDataManager.getInstance().OnOdometer(new ECMDoubleValue(odometerValue));
                }
                // Speed
                double speedValue = Utils.ConvertKmhToMPH(Double.valueOf(fields[6]));
                if (speedValue >= ProcessorsUtils.MIN_SPEED && speedValue < ProcessorsUtils.MAX_SPEED) {
                    ECMDataManager.getInstance().OnSpeed(new ECMDoubleValue(speedValue));
                }
                // Engine hours
                double engineHours = Double.valueOf(fields[7]);
                if (engineHours >= ProcessorsUtils.MIN_ENGINE_HOURS && engineHours < ProcessorsUtils.MAX_ENGINE_HOURS) {
                    ECMDataManager.getInstance().OnTotalEngineHours(new ECMDoubleValue(engineHours));
                }
            }
        } catch (Exception e) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".processECMCharacteristic(): ", e.getMessage());
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Step counter for notification setup. EnableDescriptorNotification acts only at 0, and
        // either a successful descriptor write or a missing characteristic advances it, so each
        // reset allows at most one descriptor write.
        private int mState = 0;

        private void reset() {
            mState = 0;
        }

        private void advance() {
            mState++;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Services are discovered only after a successful connection, and
                        // discovery leads to notification setup.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            connectionState = BluetoothProfile.STATE_CONNECTED;
                            // Attempts to discover services after successful connection.
                            mBluetoothGatt.discoverServices();
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            return;
                        }
                        connectionState = BluetoothProfile.STATE_CONNECTING;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        // Closing releases the GATT handle; connect must be called again to
                        // reconnect, since the field is now null.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.close();
                        }
                        mBluetoothGatt = null;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        connectionState = BluetoothProfile.STATE_DISCONNECTING;
                        break;
                }

            } catch (Exception e) {
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".onConnectionStateChange(): ", e.getMessage());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                // Setup restarts from step 0 only when the ECM service is present, so a device
                // without it never gets notifications enabled.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    if (service != null) {
                        reset();
                        EnableDescriptorNotification(gatt);
                    }
                } else {
                    Utils.SendErrorToFirebaseCrashlytics(TAG + ".onServicesDiscovered(). Status: ", String.valueOf(status));
                }
            } catch (Exception e) {
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".onServicesDiscovered(): ", e.getMessage());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    advance();
                    EnableDescriptorNotification(gatt);
                } else {
                    Utils.SendErrorToFirebaseCrashlytics(TAG + ".onCharacteristicWrite(). Status: ", String.valueOf(status));
                }
            } catch (Exception e) {
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".onCharacteristicWrite(): ", e.getMessage());
            }
        }

        private void EnableDescriptorNotification(BluetoothGatt gatt) {
            try {
                if (mState != 0)
                    return;
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(ECM_UUID);
                    if (characteristic != null) {
                        // Enables local delivery of notifications; the descriptor write that
                        // follows asks the device to send them.
                        gatt.setCharacteristicNotification(characteristic, true);

                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // Its completion arrives in onDescriptorWrite, which advances the step
                            // counter so this method does not write again.
                            gatt.writeDescriptor(descriptor);
                        }
                    } else {
                        advance();
                        EnableDescriptorNotification(gatt);
                    }
                }
            } catch (Exception e) {
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".EnableCharacteristic(): ", e.getMessage());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    if (characteristic.getUuid().equals(ECM_UUID)) {
                        // Bytes are decoded with the platform default charset, and a record may
                        // span several notifications, which is why text accumulates in buffer.
                        String aData = new String(data, 0, data.length);
                        Log.i(TAG, "processECMCharacteristic: " + aData);
                        buffer += aData;
                        while (buffer.contains("<\r")) {
                            // For example, buffer "a,b<\rc," gives value "a,b" and keeps "c,". If
                            // several terminators are present, each record goes in its own call,
                            // oldest first.
                            int index = buffer.indexOf("<\r");
                            String value = buffer.substring(0, index);
                            buffer = buffer.substring(index + 2);
                            processECMCharacteristic(value);
                        }
                    }
                }
            } catch (Exception e) {
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".onCharacteristicWrite(): ", e.getMessage());
            }
        }
    };

    /**
     * Does nothing for a null device; autoConnect is false, so Android attempts a direct
     * connection once rather than waiting for the device to appear.
     */
    public void connect(BluetoothDevice bd) {
        if (bd != null) {
            instance.buffer = "";
            mBluetoothGatt = bd.connectGatt(MyApplication.GetAppContext(), false, getInstance().mGattCallback);
        }
    }

    /**
     * Disconnects and closes at once and marks the state disconnected; it does nothing when no
     * GATT handle is held.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * Counts a connection still in progress as connected; with no GATT handle it returns false
     * regardless of connectionState.
     */
    public boolean isConnected() {
        if (mBluetoothGatt != null) {
            return connectionState == BluetoothGatt.STATE_CONNECTED || connectionState == BluetoothGatt.STATE_CONNECTING;
        }
        return false;
    }

}
