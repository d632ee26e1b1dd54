package utils;

import android.database.Cursor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dataAccess.MySQLClass;
import ecm.connection.BluetoothConnectionManager;
import ecm.connection.ConnectionManager;
import ecm.data.ECMDataManager;
import ecm.processors.eld4u.ELD4UGattBluetooth;
import ecm.processors.pt.PTSdkDriver;
import ecm.processors.raven.RavenSdkDriver;
import services.BluetoothService;
import services.GPSService;

/**
 * Robolectric gives each test a new application: the app's singletons are dropped so they bind to
 * it, and what a test posted to the main looper is delivered before the looper is cleared. Also
 * reads back the transfer queue.
 */
public final class FreshApp extends ExternalResource {

    @Override
    protected void before() throws Exception {
        for (Class<?> type : new Class<?>[]{MySQLClass.class, MySingleton.class, ConnectionManager.class,
                ECMDataManager.class, ELD4UGattBluetooth.class, PTSdkDriver.class, RavenSdkDriver.class}) {
            set(type, "instance", null);
        }
        set(BluetoothConnectionManager.class, "bluetoothConnectionManager", null);
        set(BluetoothConnectionManager.class, "deviceInfo", null);
        set(BluetoothConnectionManager.class, "deviceAddress", "");
        set(BluetoothConnectionManager.class, "deviceName", "");
        set(GPSService.class, "lastLocation", null);
        BluetoothService.ResetECMVariables();
    }

    @Override
    protected void after() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A private field of an object of the app, as a device SDK sees it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The rows a query of the app's database gives, as text. */
    public static String[][] rows(String query) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = MySQLClass.getInstance(MyApplication.GetAppContext()).getReadableDatabase().rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows.toArray(new String[0][]);
    }

    /** The queued transfers as {hosDriverId, data, motive, mobileId, timestamp}, oldest first. */
    public static String[][] transfers() {
        return rows("SELECT hosDriverId, data, motive, mobileId, timestamp FROM transfer ORDER BY transferId");
    }
}
