package ecm.processors.harpbt;

import ecm.processors.GattLink;

/**
 * Driver of the HarpBT (Xirgo 6300) device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class HarpBTGattBluetooth extends GattLink {

    private static HarpBTGattBluetooth instance;

    public static HarpBTGattBluetooth getInstance() {
        if (instance == null) {
            instance = new HarpBTGattBluetooth();
        }
        return instance;
    }

    private HarpBTGattBluetooth() {
        super("HarpBTGattBluetooth");
    }
}
