package ecm.processors.laird;

import ecm.processors.SerialLink;

/**
 * Driver of the Laird device family. The family's data protocol is not part of this code: this is its
 * Bluetooth classic (serial port) link only.
 */
public class LairdBluetoothUtil {

    private static final SerialLink link = new SerialLink("LairdBluetoothUtil");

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
