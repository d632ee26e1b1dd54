package ecm.processors.kt;

import ecm.processors.SerialLink;

/**
 * Driver of the KT device family. The family's data protocol is not part of this code: this is its
 * Bluetooth classic (serial port) link only.
 */
public class KTBluetoothUtil {

    private static final SerialLink link = new SerialLink("KTBluetoothUtil");

    public static void connectDevice(String address) {
        link.connect(address);
    }

    public static void disconnectDevice() {
        link.disconnect();
    }

    public static boolean isConnected() {
        return link.isConnected();
    }
}
