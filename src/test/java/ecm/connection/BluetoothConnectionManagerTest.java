/*
 * Robolectric tests for the app's Bluetooth connection layer. ConnectionManager derives a device
 * family from the advertised name. BluetoothConnectionManager connects through the driver for that
 * family, tracks whether the link is up, and saves or clears the chosen device in the ELD record.
 * System Bluetooth broadcasts are turned into calls on registered IBluetoothListener objects. The
 * manager is a singleton fetched in setUp after the shadow adapter is enabled; each test runs
 * under the FreshApp rule, broadcasts are delivered by idling the main looper, and a connect that
 * completes later is awaited with waitFor.
 */
package ecm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pt.sdk.TrackerManager;
import com.raven.ravensdk.RavenDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bussinessLogic.EldBL;
import ecm.processors.pt.PTSdkDriver;
import services.BluetoothService;
import services.GPSService;
import utils.Core.BTDeviceType;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the listener calls in arrival order and is compared as a whole list, so a missing,
     * extra, duplicated or reordered event fails the test.
     */
    private final List<String> heard = new ArrayList<>();
    private BluetoothConnectionManager manager;

    @Rule
    public final FreshApp freshApp = new FreshApp();

    private final IBluetoothListener listener = new IBluetoothListener() {
        public void onDeviceFound(BluetoothDevice device) { heard.add("found " + device.getName()); }
        public void onDiscoveryStarted() { heard.add("started"); }
        public void onDiscoveryFinished() { heard.add("finished"); }
        public void onAdapterStateChanged(int state) { heard.add("adapter " + state); }
        public void onNameChanged(BluetoothDevice device, String name) { heard.add("name " + name); }
        public void onDeviceUnbonded(BluetoothDevice device) { heard.add("unbonded " + device.getName()); }
        public void onDeviceBonded(BluetoothDevice device) { heard.add("bonded " + device.getName()); }
        public void onDeviceConnected(BluetoothDevice device) { heard.add("connected " + device.getName()); }
        public void onDeviceDisconnected(BluetoothDevice device) { heard.add("disconnected " + device.getName()); }
    };

    @Before
    public void setUp() throws Exception {
        // The default adapter is enabled before the manager is fetched and used.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = BluetoothConnectionManager.getInstance();
    }

    /**
     * Makes a shadow device with the given name and transport type. The type matters because
     * discovery treats LE and classic devices of the FM3001 family differently.
     */
    private static BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * Returns the most recent GATT opened for the device, or null if none was opened; reconnects
     * add new entries, so the last entry is the newest.
     */
    private static BluetoothGatt gattOf(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * Puts the optional device and int extras into the intent, then idles the main looper so the
     * registered receivers have run before the caller asserts.
     */
    private void broadcast(String action, BluetoothDevice device, String extra, int value) {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times with 20 ms sleeps, about 2 s in all, and returns the condition's final
     * value, so a timeout fails the assertTrue rather than hanging.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * The longer names AX11, PT40 and ELD3640M land in their own families rather than in AX, PT
     * and ELD3640. ELD4 alone is UNKNOWN while ELD4U-3 is ELD4U, and BT_BLE maps to AX while BT-
     * maps to ATBS.
     */
    @Test
    public void familyComesFromTheNameByPrefixOrder() {
        ConnectionManager connection = ConnectionManager.getInstance();
        assertEquals(BTDeviceType.AX11, connection.getDeviceType("AX11-0042"));
        assertEquals(BTDeviceType.AX, connection.getDeviceType("AX-0042"));
        assertEquals(BTDeviceType.AX, connection.getDeviceType("BT_BLE 7"));
        assertEquals(BTDeviceType.ATBS, connection.getDeviceType("BT-77"));
        assertEquals(BTDeviceType.PT40, connection.getDeviceType("PT40-9"));
        assertEquals(BTDeviceType.PT, connection.getDeviceType("PT30-9"));
        assertEquals(BTDeviceType.LMU3640M, connection.getDeviceType("ELD3640M-1"));
        assertEquals(BTDeviceType.LMU3640, connection.getDeviceType("ELD3640-1"));
        assertEquals(BTDeviceType.XIRGO_2500, connection.getDeviceType("ELD 2500"));
        assertEquals(BTDeviceType.UNKNOWN, connection.getDeviceType("ELD4"));
        assertEquals(BTDeviceType.ELD4U, connection.getDeviceType("ELD4U-3"));
        assertEquals(BTDeviceType.RAVEN, connection.getDeviceType("Raven-12"));
        assertEquals(BTDeviceType.UNKNOWN, connection.getDeviceType("Headset"));
        assertEquals(BTDeviceType.UNKNOWN, connection.getDeviceType(""));
    }

    @Test
    public void connectSavesTheDeviceAndGoesThroughItsFamilyDriver() throws Exception {
        BluetoothDevice blueLink = device("00:00:00:00:01:01", "BlueLink-1", BluetoothDevice.DEVICE_TYPE_LE);
        // Connecting through ConnectionManager saves the address and name at once, but the manager
        // reports connected only after the GATT connection callback.
        ConnectionManager.getInstance().connectDevice(blueLink);
        assertEquals("00:00:00:00:01:01", EldBL.GetEld().getDeviceAddress());
        assertEquals("BlueLink-1", EldBL.GetEld().getDeviceName());
        assertFalse(manager.isDeviceConnected());
        shadowOf(gattOf(blueLink)).notifyConnection(blueLink.getAddress());
        assertTrue(manager.isDeviceConnected());

        // disconnectDevice(false) closes the GATT but keeps the saved address, which the reconnect
        // test below relies on. disconnectDevice(true) also clears the address to an empty string
        // and the static device to null.
        manager.disconnectDevice(false);
        assertTrue(shadowOf(gattOf(blueLink)).isClosed());
        assertFalse(manager.isDeviceConnected());
        assertEquals("00:00:00:00:01:01", MySingleton.getInstance().getEld().getDeviceAddress());
        manager.disconnectDevice(true);
        assertEquals("", EldBL.GetEld().getDeviceAddress());
        assertNull(BluetoothConnectionManager.getDevice());

        BluetoothDevice lmu = device("00:00:00:00:01:02", "LMU-2", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Unlike the LE devices, this classic device's connection is polled for with waitFor
        // instead of asserted right after connectDevice.
        manager.connectDevice(lmu);
        assertTrue(waitFor(manager::isDeviceConnected));
        manager.disconnectDevice(true);
        assertFalse(manager.isDeviceConnected());

        BluetoothDevice pt = device("00:00:00:00:01:03", "PT30-3", BluetoothDevice.DEVICE_TYPE_LE);
        manager.connectDevice(pt);
        assertTrue(manager.isDeviceConnected());
        // PT devices go through the TrackerManager in PTSdkDriver's mTracker field. The first
        // request sent after connecting asks for tracker info, and disconnecting also disconnects
        // the tracker.
        TrackerManager tracker = FreshApp.field(PTSdkDriver.getInstance(), "mTracker");
        assertEquals("GetTrackerInfo", tracker.getRequests().get(0).getClass().getSimpleName());
        manager.disconnectDevice(true);
        assertFalse(tracker.isConnected());

        RavenDevice raven = new RavenDevice("00:00:00:00:01:04", "Raven-4");
        // A Raven counts as connected only after the simulated device completes the link.
        manager.connectDevice(raven.device);
        raven.link();
        assertTrue(manager.isDeviceConnected());
    }

    @Test
    public void discoveryReportsEachKnownDeviceOnceAndConnectsTheSavedOne() throws Exception {
        Robolectric.buildService(BluetoothService.class).create();
        manager.addListener(listener);
        // The listener is added twice, yet every event appears once in heard, so a repeated
        // registration is not kept twice.
        manager.addListener(listener);
        // Saving the address and name before discovery makes the GX6-5 device found below the one
        // the manager connects to.
        MySingleton.getInstance().getEld().setDeviceAddress("00:00:00:00:02:05");
        MySingleton.getInstance().getEld().setDeviceName("GX6-5");

        manager.startDiscovery();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, null, 0);
        BluetoothDevice ax = device("00:00:00:00:02:01", "AX-1", BluetoothDevice.DEVICE_TYPE_LE);
        broadcast(BluetoothDevice.ACTION_FOUND, ax, null, 0);
        // AX-1 is broadcast twice but reported once. Speaker, of no known family, and the LE
        // FM3001-3 are not reported at all, while the classic FM3001-4 is.
        broadcast(BluetoothDevice.ACTION_FOUND, ax, null, 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:02:02", "Speaker", BluetoothDevice.DEVICE_TYPE_CLASSIC), null, 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:02:03", "FM3001-3", BluetoothDevice.DEVICE_TYPE_LE), null, 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("00:00:00:00:02:04", "FM3001-4", BluetoothDevice.DEVICE_TYPE_CLASSIC), null, 0);
        BluetoothDevice saved = device("00:00:00:00:02:05", "GX6-5", BluetoothDevice.DEVICE_TYPE_LE);
        broadcast(BluetoothDevice.ACTION_FOUND, saved, null, 0);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null, 0);

        assertEquals(List.of("started", "found AX-1", "found FM3001-4", "found GX6-5", "finished"), heard);
        // A GATT was opened for the saved device during discovery without any connect call from
        // the test.
        BluetoothGatt gatt = gattOf(saved);
        shadowOf(gatt).notifyConnection(saved.getAddress());
        assertTrue(manager.isDeviceConnected());

        heard.clear();
        // ACL events for AX-1 are not passed on; only those for the saved device reach listeners.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, ax, null, 0);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, saved, null, 0);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, saved, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        // The bonding-in-progress state produces no listener call; bonded and none are reported as
        // bonded and unbonded.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, saved, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, saved, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        // The adapter turning off is both reported and acted on: the saved device's GATT is closed
        // and the manager no longer reports connected.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(manager.isDeviceConnected());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, saved, null, 0);
        assertEquals(List.of("connected GX6-5", "bonded GX6-5", "unbonded GX6-5",
                "adapter " + BluetoothAdapter.STATE_TURNING_OFF, "disconnected GX6-5"), heard);
    }

    @Test
    public void theAppStartsItsServicesWhichReconnectOnATimerAndKeepTheLocation() {
        // Application start launches BluetoothService and then GPSService, in that order.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(BluetoothService.class).create();
        // Thirty seconds of main-looper time after the service is created leave the manager
        // counting two reconnect attempts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, manager.getAttemptsToReconnect());

        // Fine location permission is granted before GPSService is created. The simulated fix then
        // reaches the static getGpsLocation once the looper runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(GPSService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-79.38, GPSService.getGpsLocation().getLongitude(), 0);
    }

    @Test
    public void reconnectRetriesOnEveryFourthCall() {
        BluetoothDevice geometris = device("00:00:00:00:03:01", "WQ-1", BluetoothDevice.DEVICE_TYPE_LE);
        manager.connectDevice(geometris);
        // Disconnects without forgetting, so the saved device remains for reconnectDevice.
        manager.disconnectDevice(false);
        // Calls one to three open no new GATT; only the fourth opens a second one.
        for (int call = 1; call <= 3; call++) {
            manager.reconnectDevice();
        }
        assertEquals(1, shadowOf(geometris).getBluetoothGatts().size());
        manager.reconnectDevice();
        assertEquals(2, shadowOf(geometris).getBluetoothGatts().size());

        manager.disconnectDevice(true);
        BluetoothDevice gnx = device("00:00:00:00:03:02", "GENX-2", BluetoothDevice.DEVICE_TYPE_LE);
        manager.connectDevice(gnx);
        manager.disconnectDevice(false);
        // For GENX-2 the fourth call starts discovery instead of opening a GATT on the saved
        // device.
        for (int call = 1; call <= 4; call++) {
            manager.reconnectDevice();
        }
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(1, shadowOf(gnx).getBluetoothGatts().size());

        manager.disconnectDevice(true);
        // Discovery is cancelled first so that isDiscovering below reflects only this round.
        manager.cancelDiscovery();
        // The device itself has no name; only the saved record names it WQ-3. After four calls
        // discovery starts, but no GATT is opened on the nameless device.
        BluetoothDevice nameless = device("00:00:00:00:03:03", null, BluetoothDevice.DEVICE_TYPE_LE);
        MySingleton.getInstance().getEld().setDeviceAddress(nameless.getAddress());
        MySingleton.getInstance().getEld().setDeviceName("WQ-3");
        for (int call = 1; call <= 4; call++) {
            manager.reconnectDevice();
        }
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(shadowOf(nameless).getBluetoothGatts().isEmpty());
    }
}
