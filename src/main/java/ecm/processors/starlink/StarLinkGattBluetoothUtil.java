package ecm.processors.starlink;

import android.bluetooth.BluetoothAdapter;

import ecm.processors.GattLink;

/**
 * Driver of the StarLink device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class StarLinkGattBluetoothUtil {

    private static final GattLink link = new GattLink("StarLinkGattBluetoothUtil");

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
