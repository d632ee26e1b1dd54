package ecm.processors.lmu.lmu3640M;

import ecm.processors.GattLink;

/**
 * Driver of the LMU 3640M device family. The family's data protocol is not part of this code: this is its
 * GATT link only.
 */
public class LMU3640MGattBluetooth extends GattLink {

    private static LMU3640MGattBluetooth instance;

    public static LMU3640MGattBluetooth getInstance() {
        if (instance == null) {
            instance = new LMU3640MGattBluetooth();
        }
        return instance;
    }

    private LMU3640MGattBluetooth() {
        super("LMU3640MGattBluetooth");
    }
}
