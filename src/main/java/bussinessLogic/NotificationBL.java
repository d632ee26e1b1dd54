/*
 * Stores and reads driver notifications in the local database and queues a device-token update for
 * sending. The database methods follow one pattern: get the MySQLClass instance from the
 * application context, forward the call, and on an exception report it through Utils. Reads then
 * fall back to an empty list or 0. UpdateToken builds a small JSON payload and hands it to
 * TransferBL with the UPDATE_TOKEN motive.
 */
package bussinessLogic;

import dataAccess.MySQLClass;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Notification;
import modelClasses.Transfer;

import org.json.JSONObject;

import utils.Core;
import utils.MyApplication;
import utils.Utils;

public class NotificationBL {

    public static void AddNotification(Notification notification) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddNotification(notification);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("NotificationBL.AddNotification: ", ex.getMessage());

        }

    }

    public static void DeleteAll() {

        try {

            // Clears the entire table named notification for all drivers, unlike
            // DeleteNotificationsByDriverId below.
            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteTable("notification");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("NotificationBL.DeleteAll: ", ex.getMessage());

        }
    }

    public static void DeleteNotificationsByDriverId(int driverId) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteNotificationsByDiverId(driverId);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("NotificationBL.DeleteNotificationsByDriverId: ", ex.getMessage());

        }

    }

    public static List<Notification> GetNotifications(int driverId) {

        // Returned only when the query throws; on success MySQLClass's list is passed back
        // directly.
        List<Notification> notifications = new ArrayList<>();

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetNotifications(driverId);

        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics("NotificationBL.GetNotifications: ", ex.getMessage());

        }

        return notifications;

    }

    public static int GetNotificationsCount(int driverId, String date) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetNotificationsCount(driverId, date);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("NotificationBL.GetNotificationsCount: ", ex.getMessage());

        }

        // A query that throws gives 0, the same value as a driver with no notifications for that
        // date.
        return 0;

    }

    /**
     * JSONObject.put can throw JSONException, which the catch below reports, so a failed payload
     * build queues nothing.
     */
    public static void UpdateToken(String deviceToken) {

        try {

            JSONObject data = new JSONObject();

            data.put("deviceToken", deviceToken);
            data.put("firebaseSenderId", "YOUR_FIREBASE_SENDER_ID");

	        Transfer transfer = new Transfer();

            transfer.setData(data.toString());
            // Driver id 0 with the UPDATE_TOKEN motive; unlike
            // DocumentBL.DownloadDocumentToTransfer, no task value is set.
            transfer.setHosDriverId(0);
            transfer.setMotive(Core.TransferMotive.UPDATE_TOKEN.ordinal());

            TransferBL.AddTransferToTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("NotificationBL.UpdateToken: ", ex.getMessage());

        }

    }
}
