package ecm.processors.bluelink;

import ecm.processors.GattLink;

/**
 * Driver of the BlueLink device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class BlueLinkGattBluetooth extends GattLink {

    private static BlueLinkGattBluetooth instance;

    public static BlueLinkGattBluetooth getInstance() {
        if (instance == null) {
            instance = new BlueLinkGattBluetooth();
        }
        return instance;
    }

    private BlueLinkGattBluetooth() {
        super("BlueLinkGattBluetooth");
    }
}
