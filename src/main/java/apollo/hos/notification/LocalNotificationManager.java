package apollo.hos.notification;

import android.app.NotificationManager;
import android.content.Context;

import utils.MyApplication;

/**
 * The notifications the app shows on the device.
 */
public class LocalNotificationManager {

    private static LocalNotificationManager instance;

    public static LocalNotificationManager getInstance() {
        if (instance == null) {
            instance = new LocalNotificationManager();
        }
        return instance;
    }

    /** Takes down the app's notifications of that id. */
    public void removeNotifications(int id) {
        ((NotificationManager) MyApplication.GetAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
