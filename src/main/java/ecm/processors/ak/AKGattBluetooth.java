package ecm.processors.ak;

import ecm.processors.GattLink;

/**
 * Driver of the AK device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class AKGattBluetooth extends GattLink {

    private static AKGattBluetooth instance;

    public static AKGattBluetooth getInstance() {
        if (instance == null) {
            instance = new AKGattBluetooth();
        }
        return instance;
    }

    private AKGattBluetooth() {
        super("AKGattBluetooth");
    }

    public static void disconnectDevice() {
        getInstance().disconnect();
    }
}
