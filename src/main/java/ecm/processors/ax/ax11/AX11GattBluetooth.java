package ecm.processors.ax.ax11;

import ecm.processors.GattLink;

/**
 * Driver of the AX11 device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class AX11GattBluetooth extends GattLink {

    private static AX11GattBluetooth instance;

    public static AX11GattBluetooth getInstance() {
        if (instance == null) {
            instance = new AX11GattBluetooth();
        }
        return instance;
    }

    private AX11GattBluetooth() {
        super("AX11GattBluetooth");
    }

    public void disconnectDevice() {
        disconnect();
    }

    public void getDTCCodes() {
        notSupported("getDTCCodes");
    }
}
