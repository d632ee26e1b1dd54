package utils;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dataAccess.MySQLClass;

/**
 * Robolectric gives each test a new application: the app's singletons are dropped so they bind to
 * it. Also reads back the transfer queue.
 */
public final class FreshApp {

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{MySQLClass.class, MySingleton.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The queued transfers as {hosDriverId, data, motive, mobileId, timestamp}, oldest first. */
    public static List<String[]> transfers() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = MySQLClass.getInstance(MyApplication.GetAppContext()).getReadableDatabase().rawQuery(
                "SELECT hosDriverId, data, motive, mobileId, timestamp FROM transfer ORDER BY transferId", null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)});
            }
        }
        return rows;
    }
}
