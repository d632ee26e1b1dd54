package ecm.processors.ax;

import ecm.processors.SerialLink;

/**
 * Driver of the AX (classic) device family. The family's data protocol is not part of this code: this is its
 * Bluetooth classic (serial port) link only.
 */
public class AXBluetoothUtil {

    private static final SerialLink link = new SerialLink("AXBluetoothUtil");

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
