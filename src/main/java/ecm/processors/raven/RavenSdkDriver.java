/*
 * Relays live engine data from the Raven SDK into ECMDataManager. A single instance owns one
 * RavenELD, created with the app context and with this object as its callback target.
 * connectDevice and disconnectDevice drive the SDK link. The SDK calls back onLiveRecord and
 * onVinUpdated, which convert units and push each value present to the shared ECMDataManager
 * singleton. The SDK's other callbacks are accepted and do nothing.
 */
package ecm.processors.raven;

import android.bluetooth.BluetoothDevice;

import com.raven.ravensdk.RavenDTCList;
import com.raven.ravensdk.RavenELD;
import com.raven.ravensdk.RavenELDRecord;
import com.raven.ravensdk.RavenUnidentifiedDriverTrip;
import com.raven.ravensdk.RavenUnidentifiedDriverTripRecordList;
import com.raven.ravensdk.ble.CommunicationServiceStatus;

import java.util.List;

import ecm.data.ECMDataManager;
import ecm.data.ECMDoubleValue;
import ecm.data.ECMStringValue;

import utils.MyApplication;
import utils.Utils;

/**
 * Driver of the Raven device family over the Raven SDK: its live records (speed in km/h, odometer
 * in km, engine minutes, RPM) and VIN go to ECMDataManager.
 */
public class RavenSdkDriver implements RavenELD.AppCallbacks {

    /**
     * Created lazily by getInstance on first use, so every caller shares the same RavenELD and its
     * connection.
     */
    private static RavenSdkDriver instance;

    private final RavenELD ravenELD;

    public static RavenSdkDriver getInstance() {
        if (instance == null) {
            instance = new RavenSdkDriver();
        }
        return instance;
    }

    private RavenSdkDriver() {
        ravenELD = new RavenELD(MyApplication.GetAppContext(), this, 0);
    }

    public void connectDevice(BluetoothDevice device) {
        ravenELD.connectToDevice(device);
    }

    public void disconnectDevice() {
        ravenELD.disconnect();
    }

    public boolean isConnected() {
        return ravenELD.getConnectionStatus() == CommunicationServiceStatus.Connected;
    }

    /**
     * A null version from the SDK comes back as an empty string, so callers need no null check.
     */
    public String getFirmwareVersion() {
        String firmwareVersion = ravenELD.getRavenFirmwareVersion();
        return firmwareVersion != null ? firmwareVersion : "";
    }

    @Override
    public void onLiveRecord(RavenELDRecord record) {
        ECMDataManager data = ECMDataManager.getInstance();
        // Each field is optional in a record and a null one is skipped, so a record carrying only
        // RPM updates RPM alone.
        if (record.getSpeed() != null) {
            data.OnSpeed(new ECMDoubleValue(Utils.ConvertKmhToMPH(record.getSpeed())));
        }
        if (record.getOdometer() != null) {
            data.OnOdometer(new ECMDoubleValue(Utils.ConvertKmToMiles(record.getOdometer())));
        }
        if (record.getRpm() != null) {
            data.OnRPM(new ECMDoubleValue(record.getRpm()), true);
        }
        if (record.getEngineMinutes() != null) {
            // The SDK counts engine minutes, and dividing by 60.0 gives fractional hours: 90
            // minutes becomes 1.5.
            data.OnTotalEngineHours(new ECMDoubleValue(record.getEngineMinutes() / 60.0));
        }
    }

    @Override
    public void onVinUpdated(String vin) {
        ECMDataManager.getInstance().OnVIN(new ECMStringValue(vin));
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
    }

    @Override
    public void onConnectionUpdated(CommunicationServiceStatus status) {
    }

    @Override
    public void onRavenSerialUpdated(String ravenSerial) {
    }

    /**
     * getFirmwareVersion asks the SDK each time it is called, so nothing is kept from this
     * callback.
     */
    @Override
    public void onRavenFirmwareVersionUpdated(String ravenFirmwareVersion) {
    }

    @Override
    public void onUnidentifiedDriverTripList(List<RavenUnidentifiedDriverTrip> trips) {
    }

    @Override
    public void onSendTripListRequestComplete(boolean success) {
    }

    @Override
    public void onUnidentifiedDriverRecordList(RavenUnidentifiedDriverTripRecordList records) {
    }

    @Override
    public void onSendTripRecordRequestComplete(boolean success) {
    }

    @Override
    public void onDtcList(RavenDTCList dtcs) {
    }
}
