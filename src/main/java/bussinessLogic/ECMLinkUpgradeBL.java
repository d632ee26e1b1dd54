package bussinessLogic;

import ecm.connection.ConnectionManager;

/**
 * The firmware upgrade of the ECM link device.
 */
public class ECMLinkUpgradeBL {

    /** Forgets the state of the last upgrade, before another device is linked. */
    public static void CleanECMLinkUpgrade() {
        ConnectionManager.getInstance().cleanFirmwareUpgrade();
    }
}
