/*
 * Robolectric tests that push raw device data through three drivers and check the latest engine
 * values that BluetoothService exposes. The drivers are ELD4U over GATT notifications, the PT
 * SDK's request and response callbacks, and Raven protobuf notifications. Distances and speeds are
 * converted from kilometres to miles. Out-of-range values are rejected one field at a time,
 * leaving the previous value or null. PT trouble code responses become a DTC held by
 * ConnectionManager, and tracker info sets VIN and firmware. Each test runs under the FreshApp
 * rule, since the drivers and BluetoothService's static getters are shared.
 */
package ecm.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.galnerex.raven.RavenEld;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;
import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;
import com.pt.sdk.DTCParam;
import com.pt.sdk.TrackerManager;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.outbound.AckEvent;
import com.raven.ravensdk.RavenDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ecm.connection.BluetoothConnectionManager;
import ecm.connection.ConnectionManager;
import ecm.data.ECMDataManager;
import ecm.data.ECMDoubleValue;
import ecm.processors.eld4u.ELD4UGattBluetooth;
import ecm.processors.pt.PTSdkDriver;
import modelClasses.dtc.DTC;
import services.BluetoothService;
import utils.Core;
import utils.FreshApp;

@RunWith(RobolectricTestRunner.class)
public class DeviceDriversTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Makes a named shadow device with the default transport type; the driver is chosen from the
     * name.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void eld4uRecordsSplitAcrossNotificationsBecomeEngineValuesWithinRange() {
        // The same UUID serves as both service and characteristic. The characteristic is added to
        // a discoverable service so it is present when the driver looks for it after connecting.
        UUID ecm = UUID.fromString("c9b88775-394a-49cc-a0e9-17d75c91a6a6");
        BluetoothGattService service = new BluetoothGattService(ecm, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(ecm,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        BluetoothDevice eld4u = device("00:00:00:00:04:01", "ELD4U-1");
        BluetoothConnectionManager.getInstance().connectDevice(eld4u);
        BluetoothGatt gatt = shadowOf(eld4u).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(eld4u.getAddress());
        assertTrue(ELD4UGattBluetooth.getInstance().isConnected());
        List<ECMDoubleValue> speeds = new ArrayList<>();
        // Collects every speed that is posted, so the last posted object can be checked as the
        // same one getLastSpeed returns.
        BluetoothService.getLastSpeedObserver().observeForever(speeds::add);

        // Concatenated, the three chunks form one complete record ending in <\r, plus the start of
        // the next, $E,1, which the driver keeps buffered. The fields give the VIN, the engine
        // flag 1, RPM 1200, odometer 160.934 km stored as 100 mi, speed 100 km/h stored as 62.14
        // mph, and engine hours 12345.5.
        for (String part : new String[]{"$E,1,1FUJGLDR12LM1", "2345,1,1200,160.934,", "100,12345.5,X<\r$E,1"}) {
            characteristic.setValue(part.getBytes(StandardCharsets.US_ASCII));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }
        // Idling the main looper delivers the posted speed to the observer.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1FUJGLDR12LM12345", BluetoothService.getLastVINValue().getValue());
        assertTrue(ECMDataManager.getInstance().isEngineRunning());
        assertEquals(1200, BluetoothService.getLastRPMValue().getValue(), 0);
        assertEquals(100, BluetoothService.getLastOdometerValue().getValue(), 0.01);
        assertEquals(62.14, BluetoothService.getLastSpeed().getValue(), 0.01);
        assertEquals(12345.5, BluetoothService.getLastTotalEngineHoursValue().getValue(), 0);
        assertSame(BluetoothService.getLastSpeed(), speeds.get(speeds.size() - 1));

        // Resetting first means every null below shows a rejected field, not a leftover value.
        BluetoothService.ResetECMVariables();
        // This notification completes the buffered $E,1 into one record. All its values are
        // rejected: the five-letter VIN, RPM 5000, odometer 99999999, speed 450 and engine hours
        // -1. The 0 flag marks the engine stopped.
        characteristic.setValue(",SHORT,0,5000,99999999,450,-1<\r".getBytes(StandardCharsets.US_ASCII));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertNull(BluetoothService.getLastVINValue());
        assertFalse(ECMDataManager.getInstance().isEngineRunning());
        assertNull(BluetoothService.getLastRPMValue());
        assertNull(BluetoothService.getLastOdometerValue());
        assertNull(BluetoothService.getLastSpeed());
        assertNull(BluetoothService.getLastTotalEngineHoursValue());

        // In a full record with an 18-character VIN, only the VIN is rejected and RPM is still
        // taken, so each field is validated on its own.
        characteristic.setValue("$E,1,1FUJGLDR12LM123456,1,1200,160.934,100,12345.5,X<\r".getBytes(StandardCharsets.US_ASCII));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertNull(BluetoothService.getLastVINValue());
        assertEquals(1200, BluetoothService.getLastRPMValue().getValue(), 0);
    }

    /**
     * Builds a telemetry event with the given OBD-II availability and string values. SEQ and DATE
     * are fixed because the acknowledgement must echo them.
     */
    private static TelemetryEventRequest telemetry(boolean obd2, String engineHours, String odometer, String rpm, String speed) {
        TelemetryEventRequest event = new TelemetryEventRequest();
        event.mTm.obd2.isAvailable = obd2;
        event.setValue(BaseRequest.Key.ENG_HOURS, engineHours);
        event.setValue(BaseRequest.Key.ODO, odometer);
        event.setValue(BaseRequest.Key.RPM, rpm);
        event.setValue(BaseRequest.Key.VELO, speed);
        event.setValue(BaseRequest.Key.SEQ, "17");
        event.setValue(BaseRequest.Key.DATE, "2026-12-17T10:00:00");
        return event;
    }

    @Test
    public void ptTelemetryIsTakenWithinItsRangesAndAcknowledged() throws Exception {
        PTSdkDriver pt = PTSdkDriver.getInstance();
        TrackerManager tracker = FreshApp.field(pt, "mTracker");

        // With OBD-II unavailable, the zero engine hours and zero odometer are not stored. RPM
        // 3999 is stored, and speed 100 km/h becomes a whole 62 mph.
        pt.onRequest("PT30", telemetry(false, "0", "0", "3999", "100"));
        assertNull(BluetoothService.getLastTotalEngineHoursValue());
        assertNull(BluetoothService.getLastOdometerValue());
        assertEquals(3999, BluetoothService.getLastRPMValue().getValue(), 0);
        assertEquals(62, BluetoothService.getLastSpeed().getValue(), 0);
        // Each telemetry event is answered with an AckEvent that echoes its sequence and date.
        AckEvent ack = (AckEvent) tracker.getResponses().get(0);
        assertEquals("17", ack.seq);
        assertEquals("2026-12-17T10:00:00", ack.date);

        // With OBD-II available, zero engine hours are stored and odometer 160.934 km becomes 100
        // mi. RPM 4000 and speed 256 fall outside the accepted ranges, so the 3999 and 62 from the
        // first event remain.
        pt.onRequest("PT30", telemetry(true, "0", "160.934", "4000", "256"));
        assertEquals(0, BluetoothService.getLastTotalEngineHoursValue().getValue(), 0);
        assertEquals(100, BluetoothService.getLastOdometerValue().getValue(), 0.01);
        assertEquals(3999, BluetoothService.getLastRPMValue().getValue(), 0);
        assertEquals(62, BluetoothService.getLastSpeed().getValue(), 0);
        assertEquals(2, tracker.getResponses().size());
    }

    @Test
    public void ptTroubleCodesAndTrackerInfo() throws Exception {
        PTSdkDriver pt = PTSdkDriver.getInstance();
        GetDiagTroubleCodesResponse j1939 = new GetDiagTroubleCodesResponse(0);
        j1939.mDTC.mDtc.busType = DTCParam.BusType.J1939;
        j1939.mDTC.mDtc.mil = true;
        // SPN 110 FMI 3 seen twice, SPN 110 again with FMI 4, SPN 524287 FMI 31
        j1939.mDTC.mDtc.codes = Arrays.asList("6E000302", "6E000401", "FFFFFF7F", "zz");
        // The malformed zz code is skipped, leaving three items. A repeated SPN and FMI pair
        // merges into one item whose occurrence is its count, and the SPN is exposed as a decimal
        // string.
        pt.onResponse("PT30", j1939);
        DTC dtc = ConnectionManager.getInstance().getDTC();
        assertEquals(Core.ECMBusType.J1939.ordinal(), dtc.getType());
        assertTrue(dtc.isMil());
        assertEquals(3, dtc.getItems().size());
        assertEquals("110", dtc.getItems().get(0).getCode());
        assertEquals(3, dtc.getItems().get(0).getFmi());
        assertEquals(2, dtc.getItems().get(0).getOccurrence());
        assertEquals(4, dtc.getItems().get(1).getFmi());
        assertEquals("524287", dtc.getItems().get(2).getCode());
        assertEquals(31, dtc.getItems().get(2).getFmi());

        GetDiagTroubleCodesResponse obd = new GetDiagTroubleCodesResponse(0);
        obd.mDTC.mDtc.busType = DTCParam.BusType.OBD_II;
        // OBD-II codes are kept as text with FMI -1, and the repeated P0128 merges into one item,
        // leaving two.
        obd.mDTC.mDtc.codes = Arrays.asList("P0128", "P0128", "P0420");
        pt.onResponse("PT30", obd);
        dtc = ConnectionManager.getInstance().getDTC();
        assertEquals(Core.ECMBusType.ODBII.ordinal(), dtc.getType());
        assertEquals(2, dtc.getItems().size());
        assertEquals("P0420", dtc.getItems().get(1).getCode());
        assertEquals(-1, dtc.getItems().get(1).getFmi());

        GetTrackerInfoResponse info = new GetTrackerInfoResponse(0);
        info.mTi.SN = "PT30-000123";
        info.mTi.mvi.text = "1.4.2";
        info.mTi.product = "PT30";
        // The VIN with two trailing asterisks is stored as the 17 characters before them.
        info.setValue(BaseResponse.Key.VIN, "1FUJGLDR12LM12345**");
        pt.onResponse("PT30", info);
        assertEquals("1FUJGLDR12LM12345", BluetoothService.getLastVINValue().getValue());
        assertEquals("1.4.2", pt.getFirmwareVersion());

        BluetoothDevice device = device("00:00:00:00:05:01", "PT30-1");
        // After a PT device connects, getMacAddress returns the tracker serial from the earlier
        // info response rather than the Bluetooth address. ConnectionManager reports the PT
        // firmware version.
        BluetoothConnectionManager.getInstance().connectDevice(device);
        assertEquals("PT30-000123", BluetoothConnectionManager.getInstance().getMacAddress());
        assertEquals("1.4.2", ConnectionManager.getInstance().getFirmwareVersion());
    }

    @Test
    public void ravenLiveRecordGivesTheEngineValues() throws Exception {
        RavenDevice raven = new RavenDevice("00:00:00:00:06:01", "Raven-1");
        BluetoothConnectionManager.getInstance().connectDevice(raven.device);
        raven.link();
        // Speed 100 km/h becomes 62.14 mph and odometer 1609 km becomes 999.79 mi; RPM 1500 and
        // engine hours 2.5 pass through unchanged.
        raven.notifyValue(RavenDevice.LIVE_DATA, RavenEld.ELDLiveRecord.newBuilder().setSequenceId(1)
                .setSpeed(Int32Value.of(100)).setOdometer(Int32Value.of(1609)).setRpm(Int32Value.of(1500))
                .setEngineHours(com.google.protobuf.FloatValue.of(2.5f))
                .setVin(StringValue.of("1FUJGLDR12LM12345")).setRavenFirmware(StringValue.of("3.1.0"))
                .build().toByteArray());
        // Polls for up to about 2 s until the VIN is set, then reads every value.
        for (int i = 0; i < 100 && BluetoothService.getLastVINValue() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(62.14, BluetoothService.getLastSpeed().getValue(), 0.01);
        assertEquals(999.79, BluetoothService.getLastOdometerValue().getValue(), 0.01);
        assertEquals(1500, BluetoothService.getLastRPMValue().getValue(), 0);
        assertEquals(2.5, BluetoothService.getLastTotalEngineHoursValue().getValue(), 0);
        assertEquals("1FUJGLDR12LM12345", BluetoothService.getLastVINValue().getValue());
        assertEquals("3.1.0", ConnectionManager.getInstance().getFirmwareVersion());
    }
}
