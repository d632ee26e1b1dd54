package ecm.connection;

import android.bluetooth.BluetoothDevice;

/**
 * What BluetoothConnectionManager tells the screens about the adapter and the devices around.
 */
public interface IBluetoothListener {

    void onDeviceFound(BluetoothDevice device);

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onAdapterStateChanged(int state);

    void onNameChanged(BluetoothDevice device, String name);

    void onDeviceUnbonded(BluetoothDevice device);

    void onDeviceBonded(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);
}
