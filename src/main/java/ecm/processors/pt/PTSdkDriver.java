/*
 * Connects the app to a PT tracker over Bluetooth LE, turns its telemetry and responses into ECM
 * values, and passes firmware and fault-code results on to ConnectionManager. getInstance creates
 * one shared driver and registers it as the TrackerManager's GATT callbacks, so all SDK and BLE
 * events come back to this object. Once the connection is ready, onDeviceReady starts a chain of
 * requests. Tracker info fills the serial and firmware fields, and the VIN comes either from that
 * same response or from a vehicle info request. Requests are sent without per-request callbacks,
 * so each result arrives only through the matching onResponse overload. Live telemetry is checked
 * against ranges, sent to ECMDataManager and then acknowledged.
 */
package ecm.processors.pt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;
import com.pt.sdk.DTCParam;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.SystemVar;
import com.pt.sdk.TSError;
import com.pt.sdk.TrackerManager;
import com.pt.sdk.TrackerManagerCallbacks;
import com.pt.sdk.VehicleDiagTroubleCode;
import com.pt.sdk.request.GetDiagTroubleCodes;
import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.GetVehicleInfo;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.ClearDiagTroubleCodesResponse;
import com.pt.sdk.response.ClearStoredEventsResponse;
import com.pt.sdk.response.ConfigureSPNEventResponse;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetStoredEventsCountResponse;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.GetVehicleInfoResponse;
import com.pt.sdk.response.RetrieveStoredEventsResponse;
import com.pt.sdk.response.SetSystemVarResponse;
import com.pt.sdk.response.outbound.AckEvent;
import com.pt.sdk.response.outbound.AckSPNEvent;
import com.pt.ws.TrackerInfo;

import ecm.connection.ConnectionManager;
import ecm.processors.ProcessorsUtils;
import ecm.data.ECMDataManager;
import ecm.data.ECMDoubleValue;
import ecm.data.ECMStringValue;

import java.util.ArrayList;
import java.util.List;

import modelClasses.dtc.DTC;
import modelClasses.dtc.DTCItem;

import no.nordicsemi.android.ble.BleManagerCallbacks;

import utils.Core;
import utils.MyApplication;
import utils.Utils;

/**
 * Serves as both the PT SDK callback and the Nordic BLE manager callback. The same object is
 * registered once with setGattCallbacks, so every connection, request and response event for the
 * tracker arrives here.
 */
public class PTSdkDriver implements TrackerManagerCallbacks, BleManagerCallbacks {

    /**
     * Tag for Log.i and the prefix of messages written by Utils.CreateLogFile.
     */
    private String TAG = "PTSdkDriver";


    /**
     * Built on the first getInstance call and reused for the life of the process.
     */
    private static PTSdkDriver instance = null;

    private Context context;

    /**
     * Both start as empty strings and are overwritten only by a tracker info response with status
     * 0.
     */
    private String firmwareVersion;
    private String serialNumber;

    /**
     * The single SDK manager that connect, disconnect, firmware update, requests and
     * acknowledgements all go through.
     */
    private TrackerManager mTracker;

    /**
     * The first call takes the context from MyApplication, creates the TrackerManager and
     * registers this instance for its callbacks. It also sets the serial and firmware to empty
     * strings, so the getters return "" rather than null before any sync.
     */
    public static PTSdkDriver getInstance() {
        if (instance == null) {
            instance = new PTSdkDriver();
            instance.context = MyApplication.GetAppContext();
            instance.mTracker = new TrackerManager(instance.context);

            instance.mTracker.setGattCallbacks(instance);

            instance.firmwareVersion = "";
            instance.serialNumber = "";
        }

        return instance;
    }

    // Device Connection
    public void connectDevice(BluetoothDevice bondedDevice) {
        try
        {
            // Turns off auto-connect and allows 3 retries 100 ms apart, then queues the request
            // and returns at once. The result arrives later through the BLE callbacks, ending in
            // onDeviceReady on success. Exceptions are only written to the log file.
            mTracker.connect(bondedDevice)
                    .useAutoConnect(false)
                    .retry(3, 100)
                    .enqueue();
        }
        catch (Exception ex)
        {
            Utils.CreateLogFile(ex.getMessage());
        }

    }

    public void disconnectDevice() {
        try
        {
            // The disconnect is only queued. Its progress shows up in onDeviceDisconnecting and
            // onDeviceDisconnected.
            mTracker.disconnect().enqueue();
        }
        catch (Exception ex)
        {
            Utils.CreateLogFile(ex.getMessage());
        }
    }

    public boolean isConnected(){
        try
        {
            // Any exception from the SDK is logged and reported as not connected.
            return mTracker.isConnected();
        }
        catch (Exception ex)
        {
            Utils.CreateLogFile(ex.getMessage());
            return false;
        }
    }

    // Firmware Upgrade
    public boolean isUpgradeFirmwareAvailable() {
        boolean isUpgradeFirmware = false;

        try
        {
            // Returns false both when no update exists and when the check throws.
            isUpgradeFirmware = mTracker.isUpdateAvailable(context);
        }
        catch (Exception ex)
        {
            Utils.CreateLogFile(ex.getMessage());
        }

        return isUpgradeFirmware;
    }

    public void upgradeFirmware() {
        try
        {
            // Progress, completion and failure of the update come back through the onFileUpdate
            // callbacks, which forward them to ConnectionManager.
            mTracker.update(context);
        }
        catch (Exception ex)
        {
            Utils.CreateLogFile(ex.getMessage());
        }

    }

    public void SyncVehicleInfo(){
        GetVehicleInfo req = new GetVehicleInfo();
        // The result is handled in onResponse(GetVehicleInfoResponse), which sends this request
        // again when the status is not 0.
        mTracker.sendRequest(req, null, null);
    }

    public  void syncTracker(){
        Log.i(TAG, "Get Tracker info ...");
        GetTrackerInfo trackerInfoReq = new GetTrackerInfo();
        // Handled in onResponse(GetTrackerInfoResponse), which fills the serial and firmware
        // fields and starts the VIN lookup.
        mTracker.sendRequest(trackerInfoReq, null, null);
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public String getFirmwareVersion(){
        return firmwareVersion;
    }

    public void getDTCCodes(){
        GetDiagTroubleCodes req = new GetDiagTroubleCodes();
        // The codes arrive in onResponse(GetDiagTroubleCodesResponse), which hands them to
        // ConnectionManager.
        mTracker.sendRequest(req, null, null);
    }

    // TrackerManagerCallback
    @Override
    public void onFileUpdateFailed(String s, TSError tsError) {
        // Only the cause from the SDK error is passed on; the first string argument is ignored.
        ConnectionManager.getInstance().onFirmwareUpgradeFailed(tsError.mCause);
    }

    public void onFileUpdateStarted(String s, String s1) {

    }

    public void onFileUpdateProgress(String s, int progress) {
        // The progress number is passed through unchanged.
        ConnectionManager.getInstance().onFirmwareUpgradeProgress(progress);
    }

    public void onFileUpdateCompleted(String s) {
        ConnectionManager.getInstance().onFirmwareUpgradeCompleted();
    }

    public void onFwUptodate(String s) {

    }

    public void onFwUpdated(String s, TrackerInfo trackerInfo) {
    }

    /**
     * Two separate try blocks keep the acknowledgement independent of parsing, so a bad or
     * non-live event is still acknowledged.
     */
    public void onRequest(String s, TelemetryEventRequest telemetryEventRequest) {
        try {
            if (telemetryEventRequest.mType.equals(BaseRequest.Type.EVENT.value())) {
                // A missing or empty LIVE_EVENT value counts as live. A value that is not a number
                // throws, which skips every field of this event.
                int liveEvent = 1;
                String strLiveEvent = telemetryEventRequest.getValue(BaseRequest.Key.LIVE_EVENT);
                if(strLiveEvent != null && !strLiveEvent.isEmpty()){
                    liveEvent = Integer.valueOf(strLiveEvent);
                }
                // Only live events are processed; every event is still acknowledged below.
                if(liveEvent == 1){

                String debugText = "ECM data:";
                String value_ENG_HOURS = telemetryEventRequest.getValue(BaseRequest.Key.ENG_HOURS);
                // Each field is read only when its text is not empty. A parse failure in one field
                // stops the fields after it, because they all share one try block.
                if(!value_ENG_HOURS.isEmpty()) {
                    double engHours = Double.valueOf(value_ENG_HOURS);

                    debugText += " ENG_HOURS = " + engHours;
                    // Without OBD2, readings below 1 hour are dropped. With OBD2,
                    // ProcessorsUtils.MIN_ENGINE_HOURS is the lower bound. Both paths reject
                    // values at or above MAX_ENGINE_HOURS.
                    if(!telemetryEventRequest.mTm.obd2.isAvailable){
                        if(engHours >= 1 && engHours < ProcessorsUtils.MAX_ENGINE_HOURS){
                             ECMDataManager.getInstance().OnTotalEngineHours(new ECMDoubleValue(engHours));
                        }
                    }
                    else {
                        if(engHours >= ProcessorsUtils.MIN_ENGINE_HOURS && engHours < ProcessorsUtils.MAX_ENGINE_HOURS){
                             ECMDataManager.getInstance().OnTotalEngineHours(new ECMDoubleValue(engHours));
                        }
                    }
                }

                String value_ODO = telemetryEventRequest.getValue(BaseRequest.Key.ODO);
                if(!value_ODO.isEmpty()){
                    double odo = Double.valueOf(value_ODO);

                    debugText += " ODO = " + odo;
                    // The odometer arrives in kilometres and is converted to miles before it is
                    // stored. A reading of 0 is dropped without OBD2 but passed on with OBD2, and
                    // in that case it goes to OnOdometerWithVisual instead of OnOdometer.
                    if(!telemetryEventRequest.mTm.obd2.isAvailable){
                        if(odo >= 1 && odo < 10000000){

                            double odo_miles = Utils.ConvertKmToMiles(odo);
                            ECMDataManager.getInstance().OnOdometer(new ECMDoubleValue(odo_miles));

                        }
                    }
                    else {
                        if(odo >= 0 && odo < 10000000){

                            double odo_miles = Utils.ConvertKmToMiles(odo);
                            ECMDataManager.getInstance().OnOdometerWithVisual(new ECMDoubleValue(odo_miles));
                        }
                    }
                }

                String value_RPM = telemetryEventRequest.getValue(BaseRequest.Key.RPM);
                if(!value_RPM.isEmpty()) {
                    double rpm = Double.valueOf(value_RPM);

                    debugText += " RPM = " + rpm;
                    // Accepted range runs from MIN_RPM inclusive up to MAX_RPM exclusive. The true
                    // argument is passed on to ECMDataManager as it stands.
                    if(rpm >= ProcessorsUtils.MIN_RPM && rpm < ProcessorsUtils.MAX_RPM){
                        ECMDataManager.getInstance().OnRPM(new ECMDoubleValue(rpm), true);
                    }
                }

                String value_VELO = telemetryEventRequest.getValue(BaseRequest.Key.VELO);
                if(!value_VELO.isEmpty()) {
                    double spd = Double.valueOf(value_VELO);

                    debugText += " SPEED = " + spd;
                    // 0 to 255 km/h inclusive is accepted. The converted value is cut to a whole
                    // number, so a result of 62.9 is stored as 62.0.
                    if(spd >= 0 && spd <= 255){
                        spd = (int) Utils.ConvertKmhToMPH(spd); //PT already Km/h
                        ECMDataManager.getInstance().OnSpeed(new ECMDoubleValue(spd));
                    }
                }

                // A log line is written only when at least one field had text.
                if(!debugText.equals("ECM data:")){
                    Utils.CreateECMLogFile(debugText);
                }
                }
            }
        }catch (Exception e){
            Utils.CreateLogFile(this.TAG + ".requestEvents: " + e.getMessage());
        }

        try {
            DateTimeParam dateTime_event = telemetryEventRequest.mTm.mDateTime;
            // acknowledge the event.
            AckEvent ackEvent = new AckEvent(0, telemetryEventRequest.getValue(BaseRequest.Key.SEQ), telemetryEventRequest.getValue(BaseRequest.Key.DATE));
            // Status 0 is sent back with the event's own SEQ and DATE values, whether or not the
            // event was live or parsed. A failure here is logged under ".ackEvent".
            mTracker.sendResponse(ackEvent, null, null);
        }catch (Exception ex){
            Utils.CreateLogFile(this.TAG + ".ackEvent: " + ex.getMessage());
        }
    }

    public void onRequest(String s, SPNEventRequest spnEventRequest) {
        // SPN events are only acknowledged with their mSen value; their content is not forwarded.
        AckSPNEvent ack = new AckSPNEvent(0, spnEventRequest.mSen);
        mTracker.sendResponse(ack, null, null);
    }

    public void onRequest(String s, StoredTelemetryEventRequest storedTelemetryEventRequest) {

    }

    public void onResponse(String s, GetVehicleInfoResponse getVehicleInfoResponse) {
        // A null response or a status other than 0 sends the vehicle info request again, with no
        // limit on how many times.
        if(getVehicleInfoResponse != null && getVehicleInfoResponse.getStatus() == 0) {

            String vin = getVehicleInfoResponse.mVi.VIN;
            if(!TextUtils.isEmpty(vin)){
                if(vin != null && vin.length() > 0) {
                    // Asterisks become spaces and then the ends are trimmed, so "1AB*****" gives
                    // "1AB" and "AB*CD" gives "AB CD".
                    vin = vin.replace('*', ' ').trim();
                }

                ECMDataManager.getInstance().OnVIN(new ECMStringValue(vin));
            }
        }
        else{
            SyncVehicleInfo();
        }
    }

    public void onResponse(String s, GetDiagTroubleCodesResponse getDiagTroubleCodesResponse) {
        // DTCs are read only when the status is 0. On any other status nothing is forwarded and no
        // new request is sent.
        if (getDiagTroubleCodesResponse.getStatus() == 0)
        {
            VehicleDiagTroubleCode srcBasket = getDiagTroubleCodesResponse.mDTC;

            // For a bus type other than J1708, J1939 or OBD_II, the type stays UNKNOWN and an
            // empty item list is still forwarded.
            int type = Core.ECMBusType.UNKNOWN.ordinal();
            boolean mil = srcBasket.mDtc.mil;
            List<String> codesString = new ArrayList<String>();
            List<DTCItem> dtcItems = new ArrayList<>();
            // J1708/J1939 codes are hex and are split into SPN, FMI and occurrence count. Codes
            // with an empty SPN are skipped. Duplicates are matched by SPN and FMI, so a second code
            // with the same SPN but a different FMI is kept.
            if ((srcBasket.mDtc.busType == DTCParam.BusType.J1708) || (srcBasket.mDtc.busType == DTCParam.BusType.J1939))
            {
                type = (srcBasket.mDtc.busType == DTCParam.BusType.J1708) ? Core.ECMBusType.J1708.ordinal() : Core.ECMBusType.J1939.ordinal();
                for (String dtc : srcBasket.mDtc.codes)
                {
                    String spn = Utils.getSPNFromHexDTC(dtc);
                    int fmiCode = Utils.getFMIFromHexDTC(dtc);
                    // An SPN of "100" with FMI 1 gives the key "100/1". The key is used only to
                    // find duplicates within this response.
                    String spnAndFmi = spn + "/" + fmiCode;
                    if (spn.length() > 0 && !codesString.contains(spnAndFmi)) {
                        codesString.add(spnAndFmi);

                        int occurrence = Utils.getCountFromHexDTC(dtc);
                        // Every item is stamped with the time this response was processed, not the
                        // time the fault occurred.
                        dtcItems.add(new DTCItem(spn, fmiCode, occurrence, System.currentTimeMillis()));
                    }
                }
            }
            else if (srcBasket.mDtc.busType == DTCParam.BusType.OBD_II)
            {
                // OBD-II codes are kept as their raw strings, with FMI -1 and occurrence 0.
                // Duplicates are removed by exact string match.
                type = Core.ECMBusType.ODBII.ordinal();
                for (String dtc : srcBasket.mDtc.codes)
                {
                    if(!codesString.contains(dtc)){
                        codesString.add(dtc);
                        dtcItems.add(new DTCItem(dtc, -1, 0, System.currentTimeMillis()));
                    }
                }
            }

            DTC dest = new DTC(type, mil, dtcItems);
            // Sent every time the status is 0, even when no codes were reported.
            ConnectionManager.getInstance().updateDTCCodes(dest);
        }
    }

    public void onResponse(String s, GetSystemVarResponse getSystemVarResponse) {

    }

    public void onResponse(String s, SetSystemVarResponse setSystemVarResponse) {
    }

    public void onResponse(String s, GetStoredEventsCountResponse getStoredEventsCountResponse) {
    }

    public void onResponse(String s, RetrieveStoredEventsResponse retrieveStoredEventsResponse) {
    }

    public void onResponse(String s, ClearStoredEventsResponse clearStoredEventsResponse) {
    }

    public void onResponse(String s, ConfigureSPNEventResponse configureSPNEventResponse) {

    }

    public void onResponse(String s, ClearDiagTroubleCodesResponse clearDiagTroubleCodesResponse) {
    }

    public void onResponse(String s, GetTrackerInfoResponse getTrackerInfoResponse) {
        try {
            // A null response or a status other than 0 sends the tracker info request again, with
            // no limit on how many times.
            if (getTrackerInfoResponse != null && getTrackerInfoResponse.getStatus() == 0) {
                TrackerInfo trackerInfo = getTrackerInfoResponse.mTi;
                serialNumber = trackerInfo.SN;
                firmwareVersion = trackerInfo.mvi.text;

                // Products whose name contains "30" take the VIN from this response and then
                // request the PERIODIC_EVENT_GAP system variable. Other products get the VIN
                // through a separate vehicle info request.
                if(trackerInfo.product.contains("30")){

                    if(getTrackerInfoResponse.containsKey(BaseResponse.Key.VIN)) {
                        String vin = getTrackerInfoResponse.getValue(BaseResponse.Key.VIN);
                        if(!TextUtils.isEmpty(vin)){
                            if(vin != null && vin.length() > 0){
                                // Cleaned the same way as in the vehicle info handler: asterisks
                                // become spaces, then the ends are trimmed.
                                vin = vin.replace('*', ' ').trim();
                            }
                            ECMDataManager.getInstance().OnVIN(new ECMStringValue(vin));
                        }
                    }

                    GetSystemVar req = new GetSystemVar(SystemVar.PERIODIC_EVENT_GAP);
                    // The reply goes to onResponse(GetSystemVarResponse).
                    mTracker.sendRequest(req, null, null);
                }
                else{
                    SyncVehicleInfo();
                }

            }
            else{
                syncTracker();
            }
        }catch (Exception e){
            // Exceptions in this handler, such as a product field that throws on contains, are
            // logged and end processing of this response.
            Utils.CreateLogFile(this.TAG + ".requestDeviceInfo: " + e.getMessage());
        }
    }

    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        // Uses the interface's default behaviour.
        BleManagerCallbacks.super.onBatteryValueReceived(device, value);
    }

    public void onBonded(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :onbonded...");
    }

    public void onBondingFailed(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :onbondingfailed...");
    }

    public void onBondingRequired(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :onbondingrequired...");
    }

    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :ondeviceconnected...");
    }

    public void onDeviceConnecting(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :ondeviceconnecting...");
    }

    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :ondevicedisconnected...");
    }

    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :ondevicedisconnecting...");
    }

    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :ondevicenotsupported...");
    }

    public void onDeviceReady(@NonNull BluetoothDevice device) {
        // The connection is ready for requests here, so this is where the tracker info chain
        // begins.
        LogSync(device.getAddress() + " :ondeviceready...");
        syncTracker();
    }

    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        LogSync(device.getAddress() + " :onerror: " + message);
    }

    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
        LogSync(device.getAddress() + " :onlinklossoccurred...");
    }

    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        LogSync(device.getAddress() + " :onservicesdiscovered...");
    }

    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        // Uses the interface's default decision.
        return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(device);
    }

    // BLE state logging is disabled.
    private void LogSync(String message) {
    }
}
