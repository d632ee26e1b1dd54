package ecm.processors;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import utils.Utils;

/**
 * The Bluetooth classic link to a device of a family whose data protocol is not part of this code:
 * an RFCOMM socket on the serial port profile, opened off the calling thread.
 */
@SuppressLint("MissingPermission")
public class SerialLink {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String tag;
    private volatile BluetoothSocket socket;

    public SerialLink(String tag) {
        this.tag = tag;
    }

    public void connect(String address) {
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    public void connect(BluetoothDevice device) {
        new Thread(() -> {
            try {
                BluetoothSocket opening = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                opening.connect();
                socket = opening;
            } catch (IOException | RuntimeException ex) {
                Utils.SendErrorToFirebaseCrashlytics(tag + ".connect: ", ex.getMessage());
            }
        }, tag).start();
    }

    public void disconnect() {
        BluetoothSocket closing = socket;
        socket = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException ex) {
                Utils.SendErrorToFirebaseCrashlytics(tag + ".disconnect: ", ex.getMessage());
            }
        }
    }

    public boolean isConnected() {
        BluetoothSocket open = socket;
        return open != null && open.isConnected();
    }

    /** The ACL link to the bonded device came up: open the serial link on it if not open yet. */
    public void onDeviceConnected(BluetoothDevice device) {
        if (!isConnected()) {
            connect(device);
        }
    }
}
