package ecm.processors.geometris;

import ecm.processors.GattLink;

/**
 * Driver of the Geometris device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class GeometrisGattBluetooth extends GattLink {

    private static GeometrisGattBluetooth instance;

    public static GeometrisGattBluetooth getInstance() {
        if (instance == null) {
            instance = new GeometrisGattBluetooth();
        }
        return instance;
    }

    private GeometrisGattBluetooth() {
        super("GeometrisGattBluetooth");
    }
}
