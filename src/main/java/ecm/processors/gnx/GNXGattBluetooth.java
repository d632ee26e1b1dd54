package ecm.processors.gnx;

import ecm.processors.GattLink;

/**
 * Driver of the GNX device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class GNXGattBluetooth extends GattLink {

    private static GNXGattBluetooth instance;

    public static GNXGattBluetooth getInstance() {
        if (instance == null) {
            instance = new GNXGattBluetooth();
        }
        return instance;
    }

    private GNXGattBluetooth() {
        super("GNXGattBluetooth");
    }

    public void getDTCCodes() {
        notSupported("getDTCCodes");
    }
}
