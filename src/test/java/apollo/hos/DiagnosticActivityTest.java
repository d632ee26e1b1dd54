/*
 * Robolectric tests of DiagnosticActivity, the screen that checks GPS, storage, battery and the
 * last engine values read over Bluetooth, then decides where Continue leads. Each test starts from
 * the healthy device built in healthyDevice, changes one input, opens the screen through open, and
 * then reads the result views or the next started activity. The checks run as AsyncTasks on real
 * threads, so results are awaited by sleeping and idling the main looper in turn. The active
 * driver, stored events and BluetoothService values are process-wide state, set through static
 * calls before the screen opens.
 */
package apollo.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import bussinessLogic.EventBL;
import ecm.data.ECMDoubleValue;
import ecm.data.ECMStringValue;
import helios.hos.ui.activity.VsDevicesListActivity;
import helios.hos.ui.activity.VsMainActivity;
import modelClasses.Driver;
import modelClasses.event.Event;
import modelClasses.event.EventOrigin;
import services.BluetoothService;
import services.GPSService;
import utils.FreshApp;
import utils.MySingleton;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {
    /**
     * Text colour the screen uses for a fresh engine value; a stale one is shown in Color.RED
     * instead.
     */
    private static final int GREEN = Color.rgb(0, 153, 0);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed here and in the tests to turn the GPS provider on or off and to feed a fix.
     */
    private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /** A device in good order: GPS on with a fix, battery and storage, fresh engine values. */
    @Before
    public void healthyDevice() {
        // AsyncTask work goes to a real cached thread pool, so the checks run off the main thread
        // and every wait below combines Thread.sleep with idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A battery capacity of 80 percent, which the screen reports as Passed.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // The files directory reports 1,000,000 total blocks and 900,000 free and available
        // blocks, so the storage check passes.
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 900_000, 900_000);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPSService is created before the fix is simulated, so the service is running when the
        // location at longitude -99.5 arrives.
        Robolectric.buildService(GPSService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(-99.5);
        shadowOf(location).simulateLocation(fix);
        // New ECM values carry a current timestamp, so all five count as fresh;
        // automaticRunShowsEachCheck ages the speed stamp to make it stale.
        BluetoothService.setLastRPMValue(new ECMDoubleValue(1200));
        BluetoothService.setLastOdometerValue(new ECMDoubleValue(3000));
        BluetoothService.setLastSpeed(new ECMDoubleValue(55));
        BluetoothService.setLastTotalEngineHoursValue(new ECMDoubleValue(4321));
        BluetoothService.setLastVINValue(new ECMStringValue("1M8GDM9AXKP042788"));
    }

    /**
     * Makes a driver with id 101, the id used by requested events, active in MySingleton; distance
     * unit code 2 makes the screen show kilometers and km/h.
     */
    private static Driver driver(int distanceUnit) {
        Driver driver = new Driver();
        driver.setHosDriverId(101);
        driver.setDistanceUnitCode(distanceUnit);
        MySingleton.getInstance().setActiveDriver(driver);
        return driver;
    }

    /** Opens the screen as the devices list does and waits for the automatic run. */
    private static DiagnosticActivity open(String origin, boolean login) throws InterruptedException {
        // The origin and login extras are the ones the devices list passes; the navigation tests
        // vary them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiagnosticActivity.class)
                .putExtra("origin", origin).putExtra("login", login);
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class, intent).setup().get();
        // The battery line serves as the sign that the automatic run has written its results; the
        // loop waits at most 250 × 20 ms = 5 s and returns even if the line is still empty,
        // leaving the assertions to fail.
        TextView battery = screen.findViewById(R.id.tvBatteryLevel);
        for (int i = 0; i < 250 && battery.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static TextView text(DiagnosticActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void automaticRunShowsEachCheck() throws Exception {
        driver(2);
        // Ages the speed reading by 200 seconds, so only speed is reported as Missing in red while
        // the other engine values stay fresh.
        BluetoothService.getLastSpeed().getTimestamp().setTime(System.currentTimeMillis() - 200_000);
        DiagnosticActivity screen = open("devices_list", true);

        assertEquals("Passed", text(screen, R.id.tvLocationAvailavility).getText().toString());
        assertEquals("Passed", text(screen, R.id.tvStorageSpace).getText().toString());
        assertEquals("Passed", text(screen, R.id.tvBatteryLevel).getText().toString());
        assertTrue(text(screen, R.id.tvRPM).getText().toString().endsWith(" - 1200"));
        assertEquals(GREEN, text(screen, R.id.tvRPM).getCurrentTextColor());
        // 3000 shown with unit 2 becomes 3000 × 1.609 ≈ 4828 kilometers.
        assertTrue(text(screen, R.id.tvOdometer).getText().toString().endsWith(" - 4828 kilometers"));
        assertEquals("Missing", text(screen, R.id.tvSpeed).getText().toString());
        assertEquals(Color.RED, text(screen, R.id.tvSpeed).getCurrentTextColor());
        assertTrue(text(screen, R.id.tvEngineHours).getText().toString().endsWith(" - 4321.0 hours"));
        // One stale value fails the engine data line as a whole; it turns Passed below once speed
        // is fresh again.
        assertEquals("Failure", text(screen, R.id.tvEngineData).getText().toString());
        assertEquals("Failure", text(screen, R.id.tvBluetooth).getText().toString());
        assertEquals("Not available", text(screen, R.id.tvFirmware).getText().toString());
        assertEquals("1M8GDM9AXKP042788", text(screen, R.id.tvVin).getText().toString());

        // A fresh speed is picked up on the next main-looper pass without reopening the screen: 55
        // × 1.609 ≈ 88.5 is shown as 88 km/h.
        BluetoothService.setLastSpeed(new ECMDoubleValue(55));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(screen, R.id.tvSpeed).getText().toString().endsWith(" - 88 km/h"));
        assertEquals("Passed", text(screen, R.id.tvEngineData).getText().toString());
    }

    @Test
    public void atbsEngineHoursComeFromTheOdometerAndAWrongVinIsNotShown() throws Exception {
        // With the device name BT-ATBS and no engine-hours value, hours are derived from the
        // odometer: 3000 gives 100.0, one hour per 30 units. With no driver set, the odometer
        // stays in miles.
        MySingleton.getInstance().getEld().setDeviceName("BT-ATBS");
        BluetoothService.setLastTotalEngineHoursValue(null);
        // This VIN differs from the healthy one in its ninth character, and the screen shows Not
        // available in its place.
        BluetoothService.setLastVINValue(new ECMStringValue("1M8GDM9A1KP042788"));
        DiagnosticActivity screen = open("devices_list", true);

        assertTrue(text(screen, R.id.tvEngineHours).getText().toString().endsWith(" - 100.0 hours"));
        assertEquals("Not available", text(screen, R.id.tvVin).getText().toString());
        assertTrue(text(screen, R.id.tvOdometer).getText().toString().endsWith(" - 3000 miles"));
    }

    @Test
    public void testRunsAgainAndContinueWithGpsOffFails() throws Exception {
        DiagnosticActivity screen = open("devices_list", true);
        // Clearing the battery line lets the loop below tell the second run's result from the
        // first.
        text(screen, R.id.tvBatteryLevel).setText("");
        screen.findViewById(R.id.btnTest).performClick();
        // Continue stays enabled while the rerun is in progress.
        assertTrue(screen.findViewById(R.id.btnContinue).isEnabled());
        for (int i = 0; i < 250 && text(screen, R.id.tvBatteryLevel).getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Passed", text(screen, R.id.tvBatteryLevel).getText().toString());

        // With GPS now off, Continue repeats the location check on the spot; the check fails,
        // Continue is disabled and no screen is started.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals("Failure", text(screen, R.id.tvLocationAvailavility).getText().toString());
        assertFalse(screen.findViewById(R.id.btnContinue).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aStoppedScreensRunEndsAndLeavesTheQueueToTheNextRun() throws Exception {
        // A single worker thread, so the empty task submitted at the end can run only after the
        // screen's run has returned.
        ExecutorService serial = Executors.newSingleThreadExecutor();
        AtomicReference<Thread> worker = new AtomicReference<>();
        // Records which thread runs the check, so the loop can see when that thread sits in a
        // timed wait.
        ShadowPausedAsyncTask.overrideExecutor(task -> serial.execute(() -> {
            worker.set(Thread.currentThread());
            task.run();
        }));
        // GPS is off before the screen is built; the loop then waits up to 500 × 10 ms for the
        // worker to be in a timed wait before the screen is paused and stopped.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<DiagnosticActivity> screen = Robolectric.buildActivity(DiagnosticActivity.class).setup();
        for (int i = 0; i < 500 && (worker.get() == null || worker.get().getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(10);
        }
        screen.pause().stop();
        // Fails with a TimeoutException unless stopping the screen ended the waiting run within 3
        // seconds and freed the single thread.
        serial.submit(() -> { }).get(3, TimeUnit.SECONDS);
    }

    @Test
    public void continueWithoutADriverAsksAndOpensTheLogin() throws Exception {
        // Origin principal without login, and no active driver.
        DiagnosticActivity screen = open("principal", false);
        screen.findViewById(R.id.btnContinue).performClick();
        // Continue asks first; only the positive button opens the login, tagged with origin
        // diagnostic.
        AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The device is ready. Log in to continue.", shadowOf(ready).getMessage().toString());
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("diagnostic", login.getStringExtra("origin"));
    }

    /**
     * Stores an event for driver 101 with the given EventOrigin ordinal and status 3, the kind of
     * pending item that Continue routes to.
     */
    private static void requested(int origin) {
        Event event = new Event();
        event.setHosDriverId(101);
        event.setOrigin(origin);
        event.setStatus(3);
        EventBL.AddEvent(event);
    }

    /**
     * Opens the screen, taps Continue and returns the class the screen started; the screen must
     * finish itself when it leaves.
     */
    private static String next(String origin, boolean login) throws InterruptedException {
        DiagnosticActivity screen = open(origin, login);
        screen.findViewById(R.id.btnContinue).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void continueWithADriverGoesToWhatAwaitsIt() throws Exception {
        driver(1);
        assertEquals(VsMainActivity.class.getName(), next("devices_list", true));
        requested(EventOrigin.EDIT_REQUESTED_BY_OTHER_USER.ordinal());
        // A stored edit request sends a devices-list arrival to the carrier edit list.
        assertEquals(CarrierEditListActivity.class.getName(), next("devices_list", true));
        // Coming from principal without login, the pending edit request is ignored and the main
        // screen opens.
        assertEquals(VsMainActivity.class.getName(), next("principal", false));
        requested(EventOrigin.ASSUMED_FROM_UNIDENTIFIED_DRIVER.ordinal());
        // The edit request is still stored, so with both kinds present the unidentified list is
        // chosen.
        assertEquals(UnidentifiedListActivity.class.getName(), next("devices_list", true));
    }

    @Test
    public void devicesMenuOpensTheDevicesListAndBackStays() throws Exception {
        DiagnosticActivity screen = open("principal", false);
        // Back is swallowed, and the screen does not finish.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.btnTest)).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.DevicesMenu) != null);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.DevicesMenu));
        Intent devices = shadowOf(screen).getNextStartedActivity();
        assertEquals(VsDevicesListActivity.class.getName(), devices.getComponent().getClassName());
        assertEquals("diagnostic", devices.getStringExtra("origin"));
        assertTrue(screen.isFinishing());
    }
}
