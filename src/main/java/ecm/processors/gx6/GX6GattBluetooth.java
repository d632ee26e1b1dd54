package ecm.processors.gx6;

import ecm.processors.GattLink;

/**
 * Driver of the GX6 device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class GX6GattBluetooth extends GattLink {

    private static GX6GattBluetooth instance;

    public static GX6GattBluetooth getInstance() {
        if (instance == null) {
            instance = new GX6GattBluetooth();
        }
        return instance;
    }

    private GX6GattBluetooth() {
        super("GX6GattBluetooth");
    }
}
