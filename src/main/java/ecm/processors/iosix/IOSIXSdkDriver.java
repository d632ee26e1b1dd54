package ecm.processors.iosix;

import android.bluetooth.BluetoothDevice;

import ecm.processors.GattLink;

/**
 * Driver of the IOSiX device family. The family's data protocol and its SDK are not part of this
 * code: this is its GATT link only, with no trouble codes or firmware to ask for.
 */
public class IOSIXSdkDriver extends GattLink {

    private static IOSIXSdkDriver instance;

    public static IOSIXSdkDriver getInstance() {
        if (instance == null) {
            instance = new IOSIXSdkDriver();
        }
        return instance;
    }

    private IOSIXSdkDriver() {
        super("IOSIXSdkDriver");
    }

    public void connectDevice(BluetoothDevice device) {
        connect(device);
    }

    public void disconnectDevice() {
        disconnect();
    }

    public void getDTCCodes() {
        notSupported("getDTCCodes");
    }

    public boolean isUpgradeFirmwareAvailable() {
        return false;
    }

    public void upgradeFirmware() {
        notSupported("upgradeFirmware");
    }

    public String getFirmwareVersion() {
        return "";
    }
}
