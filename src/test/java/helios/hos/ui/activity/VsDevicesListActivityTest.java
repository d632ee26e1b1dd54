/*
 * Tests VsDevicesListActivity under Robolectric by opening it through an intent that carries an
 * origin and a login flag, then acting on its buttons and list. Bluetooth discovery is simulated
 * by broadcasting ACTION_FOUND for shadow devices, and the RecyclerView is laid out by hand so its
 * rows can be read. Each test checks what the screen leaves behind: started intents, the latest
 * dialog, the ELD and driver in MySingleton, BluetoothService statics and the queued transfers
 * read through FreshApp. The @Before method enables Bluetooth and GPS, grants the scan permissions
 * and creates BluetoothService, so each test switches off only what it wants to see refused.
 */
package helios.hos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import apollo.hos.DiagnosticActivity;
import apollo.hos.LoginActivity;
import apollo.hos.R;
import dataAccess.MySQLClass;
import ecm.connection.BluetoothConnectionManager;
import ecm.data.ECMDoubleValue;
import modelClasses.Driver;
import modelClasses.HosClient;
import modelClasses.VehicleProfile;
import services.BluetoothService;
import utils.Core;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class VsDevicesListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default adapter's shadow is toggled by the tests, and found() takes its devices from it,
     * so the screen and the tests share one adapter.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Runs before each test, so a test that disables Bluetooth, GPS or the permissions only has to
     * undo this one setting.
     */
    @Before
    public void bluetoothAndGpsOn() {
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Robolectric.buildService(BluetoothService.class).create();
    }

    /**
     * Installs the driver in MySingleton. Some tests call this after the screen is already open,
     * so those tests depend on the activity reading the active driver when scanning or going back,
     * not only at creation.
     */
    private static Driver driver(int ruleSet) {
        Driver driver = new Driver();
        driver.setHosDriverId(101);
        driver.setHosClientId(1);
        driver.setRuleSet(ruleSet);
        MySingleton.getInstance().setActiveDriver(driver);
        return driver;
    }

    /**
     * setup() runs create, start and resume, so the views and click listeners exist as soon as
     * this returns.
     */
    private VsDevicesListActivity open(String origin) {
        Intent intent = new Intent(app, VsDevicesListActivity.class).putExtra("origin", origin).putExtra("login", true);
        return Robolectric.buildActivity(VsDevicesListActivity.class, intent).setup().get();
    }

    /**
     * Reporting the same address twice is how the tests simulate a duplicate discovery. Idling the
     * main looper delivers the broadcast to the screen's receiver before the caller inspects the
     * list.
     */
    private BluetoothDevice found(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(bondState);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    /**
     * Until the list is measured and laid out it has no child views, so getChildAt would find no
     * rows. An exact 1080 x 1920 pass binds every row that fits on screen.
     */
    private static RecyclerView listed(VsDevicesListActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvDevices);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The row argument is a child index, so it matches the adapter position only while every row
     * fits in the laid-out height.
     */
    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.mtvName)).getText().toString();
    }

    /**
     * The looper is idled so that anything the positive button posts, such as starting the next
     * activity, has run before the caller asserts.
     */
    private static void ok(android.app.Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The order of the checks matters: while Bluetooth is off, the scan starts
     * ACTION_REQUEST_ENABLE for a result, and only once Bluetooth is on does the GPS check show
     * its dialog.
     */
    @Test
    public void scanNeedsBluetoothThenGps() {
        VsDevicesListActivity screen = open("login");
        shadowOf(adapter).setEnabled(false);
        screen.findViewById(R.id.mbScan).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.findViewById(R.id.mbScan).performClick();
        assertEquals("Turn on the device's GPS (location) to continue.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * With no active driver, four reports arrive (AX-1 twice, a speaker, and GX6-3) and give two
     * rows. The duplicate is therefore counted once and the unrelated name is dropped.
     */
    @Test
    public void scanListsEachKnownDeviceOnceAndUnderCanadaOnlyItsFamilies() {
        VsDevicesListActivity screen = open("login");
        screen.findViewById(R.id.mbScan).performClick();
        assertTrue(adapter.isDiscovering());
        found("00:00:00:00:07:01", "AX-1", BluetoothDevice.BOND_NONE);
        found("00:00:00:00:07:01", "AX-1", BluetoothDevice.BOND_NONE);
        found("00:00:00:00:07:02", "Speaker", BluetoothDevice.BOND_NONE);
        found("00:00:00:00:07:03", "GX6-3", BluetoothDevice.BOND_NONE);
        RecyclerView list = listed(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("AX-1", name(list, 0));

        // With rule set 5 and a carrier that has Canada enabled, a new scan reports GX6-3 and WQ-4
        // but lists only WQ-4. A count of 1 also shows that the rescan replaced the earlier rows
        // instead of adding to them.
        driver(5);
        HosClient carrier = new HosClient();
        carrier.setCanadaEnabled(1);
        MySingleton.getInstance().setHosAppClient(carrier);
        screen.findViewById(R.id.mbScan).performClick();
        found("00:00:00:00:07:03", "GX6-3", BluetoothDevice.BOND_NONE);
        found("00:00:00:00:07:04", "WQ-4", BluetoothDevice.BOND_NONE);
        list = listed(screen);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("WQ-4", name(list, 0));
    }

    @Test
    public void tappingADeviceReportsItConnectsItAndOpensTheDiagnostic() {
        driver(1);
        // The last speed is set beforehand so that the null check after the tap proves the tap
        // cleared it.
        BluetoothService.setLastSpeed(new ECMDoubleValue(60));
        VsDevicesListActivity screen = open("login");
        screen.findViewById(R.id.mbScan).performClick();
        found("00:00:00:00:08:01", "GX6-1", BluetoothDevice.BOND_NONE);
        listed(screen).getChildAt(0).performClick();

        assertNull(BluetoothService.getLastSpeed());
        assertEquals("00:00:00:00:08:01", MySingleton.getInstance().getEld().getDeviceAddress());
        // Column 2 of the first queued transfer holds the motive as its ordinal written as a
        // string.
        assertEquals(String.valueOf(Core.TransferMotive.ELD_CONNECTION.ordinal()), FreshApp.transfers()[0][2]);
        Intent diagnostic = shadowOf(screen).getNextStartedActivity();
        assertEquals(DiagnosticActivity.class.getName(), diagnostic.getComponent().getClassName());
        assertEquals("devices_list", diagnostic.getStringExtra("origin"));
        assertTrue(diagnostic.getBooleanExtra("login", false));
    }

    /**
     * BT-1 is unbonded, so tapping it shows a pairing dialog and starts no activity.
     */
    @Test
    public void unpairedAtbsAndTheWrongDeviceForTheVehicleAreStopped() {
        VsDevicesListActivity screen = open("login");
        screen.findViewById(R.id.mbScan).performClick();
        found("00:00:00:00:09:01", "BT-1", BluetoothDevice.BOND_NONE);
        listed(screen).getChildAt(0).performClick();
        AlertDialog pair = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pair this ELD in the Bluetooth settings first.", ((TextView) pair.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With a forced ECM link and an asset row whose ecmAddress differs from the tapped device,
        // the connection is refused. GX6-2 is row 1 because BT-1 still occupies row 0.
        MySingleton.getInstance().getEld().setForceECMLinkConnection(1);
        VehicleProfile vehicle = new VehicleProfile();
        vehicle.setHosAssetId(501);
        MySingleton.getInstance().setVehicleProfile(vehicle);
        MySQLClass.getInstance(app).getWritableDatabase().execSQL(
                "INSERT INTO asset (hosAssetId, hosHomeBaseId, tractorNumber, ecmAddress, timestamp) VALUES (501, 10, 'T-501', '00:11:22:33:44:55', 1)");
        found("00:00:00:00:09:02", "GX6-2", BluetoothDevice.BOND_NONE);
        listed(screen).getChildAt(1).performClick();
        assertEquals("This vehicle must use the ELD 00:11:22:33:44:55. Select that device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * The screen is built with no origin or login extras here. assertSame checks that pause and
     * resume recorded no new permission request.
     */
    @Test
    public void deniedBluetoothPermissionsAreAskedForOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ActivityController<VsDevicesListActivity> screen = Robolectric.buildActivity(VsDevicesListActivity.class).setup();
        Object request = shadowOf(screen.get()).getLastRequestedPermission();
        assertTrue(request != null);
        screen.pause().resume();
        assertSame(request, shadowOf(screen.get()).getLastRequestedPermission());
    }

    /**
     * Nothing starts until the confirmation dialog's positive button is pressed.
     */
    @Test
    public void continueWithoutAConnectionAsksFirst() {
        VsDevicesListActivity screen = open("login");
        screen.findViewById(R.id.mbContinue).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        ok(ShadowDialog.getLatestDialog());
        assertEquals(DiagnosticActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns null when leaving the screen started no activity, which is the expected result for
     * the diagnostic origin.
     */
    private String back(String origin) {
        VsDevicesListActivity screen = open(origin);
        screen.onBackPressed();
        ok(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void backGoesWhereTheScreenCameFrom() {
        // The same vehicle_profile origin leads to LoginActivity with no active driver and to
        // VsVehicleProfileActivity once driver(1) has set one.
        assertEquals(VsMainActivity.class.getName(), back("principal"));
        assertEquals(LoginActivity.class.getName(), back("vehicle_profile"));
        driver(1);
        assertEquals(VsVehicleProfileActivity.class.getName(), back("vehicle_profile"));
        assertNull(back("diagnostic"));
    }

    @Test
    public void selectedDevicePanelShowsTheSavedDevice() {
        // With no saved ELD address the selected-device panel is hidden.
        assertEquals(View.GONE, open("login").findViewById(R.id.llDeviceSelected).getVisibility());

        BluetoothDevice saved = adapter.getRemoteDevice("00:00:00:00:0A:01");
        shadowOf(saved).setName("GX6-9");
        // A saved address and name make the panel visible, show the status as Disconnected, and
        // hand a device to BluetoothConnectionManager.
        MySingleton.getInstance().getEld().setDeviceAddress(saved.getAddress());
        MySingleton.getInstance().getEld().setDeviceName("GX6-9");
        VsDevicesListActivity screen = open("login");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llDeviceSelected).getVisibility());
        assertEquals("GX6-9", ((TextView) screen.findViewById(R.id.mtvName)).getText().toString());
        assertEquals("00:00:00:00:0A:01", ((TextView) screen.findViewById(R.id.mtvAddress)).getText().toString());
        assertEquals("Disconnected", ((TextView) screen.findViewById(R.id.mtvStatus)).getText().toString());
        assertTrue(BluetoothConnectionManager.getInstance().getDevice() != null);
    }
}
