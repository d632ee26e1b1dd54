package ecm.data;

import services.BluetoothService;

/**
 * Where the device drivers deliver the engine values: they go on to BluetoothService's last values.
 * An odometer never goes back: a lower reading than the last one is dropped until
 * resetLastOdometer(), as when another device is connected.
 */
public class ECMDataManager {

    private static ECMDataManager instance;

    private double lastOdometer;
    private boolean engineRunning;

    public static ECMDataManager getInstance() {
        if (instance == null) {
            instance = new ECMDataManager();
        }
        return instance;
    }

    public void OnVIN(ECMStringValue vin) {
        BluetoothService.setLastVINValue(vin);
    }

    public void OnEngineState(boolean running) {
        engineRunning = running;
    }

    /**
     * @param engineStateFromRPM the device reports no engine state of its own: a turning engine is
     *                           a running one
     */
    public void OnRPM(ECMDoubleValue rpm, boolean engineStateFromRPM) {
        if (engineStateFromRPM) {
            engineRunning = rpm.getValue() > 0;
        }
        BluetoothService.setLastRPMValue(rpm);
    }

    public void OnOdometer(ECMDoubleValue odometer) {
        if (odometer.getValue() >= lastOdometer) {
            lastOdometer = odometer.getValue();
            BluetoothService.setLastOdometerValue(odometer);
        }
    }

    /** The odometer of an OBD-II device, shown as the others. */
    public void OnOdometerWithVisual(ECMDoubleValue odometer) {
        OnOdometer(odometer);
    }

    public void OnSpeed(ECMDoubleValue speed) {
        BluetoothService.setLastSpeed(speed);
    }

    public void OnTotalEngineHours(ECMDoubleValue engineHours) {
        BluetoothService.setLastTotalEngineHoursValue(engineHours);
    }

    public void resetLastOdometer() {
        lastOdometer = 0;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }
}
