/*
 * Gives screens one shared object that passes device calls on to BluetoothConnectionManager's
 * instance or static method. It also keeps what the device callbacks last reported: trouble codes
 * and firmware upgrade progress, completion and error. Those fields change only through the
 * setter-style methods and persist until overwritten or cleanFirmwareUpgrade resets them.
 */
package ecm.connection;

import android.bluetooth.BluetoothDevice;

import modelClasses.dtc.DTC;

import utils.Core;

/**
 * The screens' way to the connected ELD: hands device calls on to BluetoothConnectionManager and
 * keeps what the device drivers report back (trouble codes, firmware upgrade state).
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private DTC dtc;
    private int firmwareUpgradeProgress;
    private boolean firmwareUpgradeCompleted;
    private String firmwareUpgradeError;

    /**
     * Created on the first call, without locking.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public Core.BTDeviceType getDeviceType(String deviceName) {
        return BluetoothConnectionManager.getDeviceType(deviceName);
    }

    public void connectDevice(BluetoothDevice device) {
        BluetoothConnectionManager.getInstance().connectDevice(device);
    }

    public String getFirmwareVersion() {
        return BluetoothConnectionManager.getInstance().getFirmwareVersion();
    }

    /** The trouble codes the device reported last. */
    public DTC getDTC() {
        // Null until updateDTCCodes has run.
        return dtc;
    }

    public void updateDTCCodes(DTC dtc) {
        this.dtc = dtc;
    }

    public void onFirmwareUpgradeProgress(int progress) {
        // Stored as given, with no range check.
        firmwareUpgradeProgress = progress;
    }

    public void onFirmwareUpgradeCompleted() {
        // Completion clears any earlier error.
        firmwareUpgradeCompleted = true;
        firmwareUpgradeError = null;
    }

    public void cleanFirmwareUpgrade() {
        // Returns all three upgrade fields to their initial values.
        firmwareUpgradeProgress = 0;
        firmwareUpgradeCompleted = false;
        firmwareUpgradeError = null;
    }

    public void onFirmwareUpgradeFailed(String cause) {
        // The progress value is kept, so it still shows how far the upgrade got.
        firmwareUpgradeCompleted = false;
        firmwareUpgradeError = cause;
    }
}
