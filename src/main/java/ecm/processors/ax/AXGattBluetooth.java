package ecm.processors.ax;

import ecm.processors.GattLink;

/**
 * Driver of the AX (BLE) device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class AXGattBluetooth extends GattLink {

    private static AXGattBluetooth instance;

    public static AXGattBluetooth getInstance() {
        if (instance == null) {
            instance = new AXGattBluetooth();
        }
        return instance;
    }

    private AXGattBluetooth() {
        super("AXGattBluetooth");
    }

    public void getDTCCodes() {
        notSupported("getDTCCodes");
    }
}
