package ecm.processors.vna;

import android.bluetooth.BluetoothAdapter;

import ecm.processors.GattLink;

/**
 * Driver of the VNA (BLE) device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class VNAGattBluetoothUtil {

    private static final GattLink link = new GattLink("VNAGattBluetoothUtil");

    public static void connectDevice(String address) {
        link.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    public static void disconnectDevice() {
        link.disconnect();
    }

    public static boolean isConnected() {
        return link.isConnected();
    }
}
