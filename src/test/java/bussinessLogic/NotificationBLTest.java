/*
 * Checks NotificationBL's per-driver lists, their order, counts per day and deletes, and that a
 * device token update is queued as a transfer, with FreshApp in place for each test.
 */
package bussinessLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import modelClasses.Notification;
import utils.Core;
import utils.FreshApp;

@RunWith(RobolectricTestRunner.class)
public class NotificationBLTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Stores a notification whose message is its title plus " text", so the message assert can be
     * derived from the title.
     */
    private static void add(int hosDriverId, String title, String date) {
        Notification notification = new Notification();
        notification.setHosDriverId(hosDriverId);
        notification.setTitle(title);
        notification.setMessage(title + " text");
        notification.setDate(date);
        NotificationBL.AddNotification(notification);
    }

    @Test
    public void notificationsByDriverCountedByDayAndDeleted() {
        // Driver 7 gets one notification on the first day and two on the next, and driver 8 gets
        // one on that next day, so every query must filter by driver.
        add(7, "cycle reset", "2026-12-16 08:00:00");
        add(7, "new document", "2026-12-17 09:30:00");
        add(7, "log edit", "2026-12-17 14:10:00");
        add(8, "welcome", "2026-12-17 07:00:00");

        List<Notification> driver7 = NotificationBL.GetNotifications(7);
        assertEquals(3, driver7.size());
        // Newest first: "log edit" has the latest time of driver 7's three.
        assertEquals("log edit", driver7.get(0).getTitle());
        assertEquals("log edit text", driver7.get(0).getMessage());
        // Counting is per driver and per day: two for driver 7 on the second day, without driver
        // 8's entry on the same day, and zero for a day with none.
        assertEquals(2, NotificationBL.GetNotificationsCount(7, "2026-12-17"));
        assertEquals(0, NotificationBL.GetNotificationsCount(7, "2026-12-15"));

        NotificationBL.DeleteNotificationsByDriverId(7);
        assertTrue(NotificationBL.GetNotifications(7).isEmpty());
        assertEquals(1, NotificationBL.GetNotifications(8).size());
        NotificationBL.DeleteAll();
        assertTrue(NotificationBL.GetNotifications(8).isEmpty());
    }

    @Test
    public void tokenIsQueuedAsATransfer() throws Exception {
        NotificationBL.UpdateToken("token-123");

        String[][] transfers = FreshApp.transfers();
        assertEquals(1, transfers.length);
        // The token transfer carries "0" in the driver id column rather than a driver's id.
        assertEquals("0", transfers[0][0]);
        assertEquals("token-123", new JSONObject(transfers[0][1]).getString("deviceToken"));
        assertEquals(String.valueOf(Core.TransferMotive.UPDATE_TOKEN.ordinal()), transfers[0][2]);
    }
}
