package ecm.processors.lmu.lmu3640;

import ecm.processors.GattLink;

/**
 * Driver of the LMU 3640 device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class LMU3640GattBluetooth extends GattLink {

    private static LMU3640GattBluetooth instance;

    public static LMU3640GattBluetooth getInstance() {
        if (instance == null) {
            instance = new LMU3640GattBluetooth();
        }
        return instance;
    }

    private LMU3640GattBluetooth() {
        super("LMU3640GattBluetooth");
    }
}
