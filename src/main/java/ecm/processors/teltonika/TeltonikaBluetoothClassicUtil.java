package ecm.processors.teltonika;

import ecm.processors.SerialLink;

/**
 * Driver of the Teltonika device family. The family's data protocol is not part of this code: this is its
 * Bluetooth classic (serial port) link only.
 */
public class TeltonikaBluetoothClassicUtil {

    private static final SerialLink link = new SerialLink("TeltonikaBluetoothClassicUtil");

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
