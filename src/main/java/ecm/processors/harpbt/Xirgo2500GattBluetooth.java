package ecm.processors.harpbt;

import ecm.processors.GattLink;

/**
 * Driver of the Xirgo 2500 device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class Xirgo2500GattBluetooth extends GattLink {

    private static Xirgo2500GattBluetooth instance;

    public static Xirgo2500GattBluetooth getInstance() {
        if (instance == null) {
            instance = new Xirgo2500GattBluetooth();
        }
        return instance;
    }

    private Xirgo2500GattBluetooth() {
        super("Xirgo2500GattBluetooth");
    }
}
