package ecm.processors.vna;

import android.bluetooth.BluetoothDevice;

import ecm.processors.SerialLink;

/**
 * Driver of the VNA (classic) device family. The family's data protocol is not part of this code: this is its
 * Bluetooth classic (serial port) link only.
 */
public class VNABluetoothUtil {

    private static final SerialLink link = new SerialLink("VNABluetoothUtil");

    public static void connectDevice(String address) {
        link.connect(address);
    }

    public static void disconnectDevice() {
        link.disconnect();
    }

    public static boolean isConnected() {
        return link.isConnected();
    }

    public static void onDeviceConnected(BluetoothDevice device) {
        link.onDeviceConnected(device);
    }
}
