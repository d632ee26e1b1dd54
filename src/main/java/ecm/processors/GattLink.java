package ecm.processors;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import utils.MyApplication;

/**
 * The GATT link to a device of a family whose data protocol is not part of this code: it connects,
 * discovers the services and closes, and has no data to read or requests to send.
 */
@SuppressLint("MissingPermission")
public class GattLink {

    private final String tag;
    private BluetoothGatt gatt;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                changed.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                changed.close();
                if (gatt == changed) {
                    gatt = null;
                }
            }
        }
    };

    public GattLink(String tag) {
        this.tag = tag;
    }

    public void connect(BluetoothDevice device) {
        if (device != null) {
            disconnect();
            gatt = device.connectGatt(MyApplication.GetAppContext(), false, callback);
        }
    }

    public void disconnect() {
        BluetoothGatt closing = gatt;
        gatt = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    public boolean isConnected() {
        return gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /** A request this family's protocol would carry: there is none to send. */
    protected void notSupported(String request) {
        Log.i(tag, request + ": the data protocol of this device family is not part of this code");
    }
}
