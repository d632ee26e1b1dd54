/*
 * Runs LoginTaskController as the login screen does and checks what reaches its listener for three
 * request actions. Action 2 logs a driver in and returns assets, action 3 downloads ELD events and
 * schedules checks, and action 4 sends the server config to a separate delegate. run() alternates
 * 20 ms sleeps with idling the Robolectric main looper, so a result delivered through that looper
 * reaches the queue. It gives up after 250 rounds, about five seconds, and returns null when
 * nothing arrived. All calls go to the server process started once per JVM.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import bussinessLogic.EldBL;
import bussinessLogic.EventBL;
import dataAccess.MySQLClass;
import interfaces.IDelegateGetServerConfig;
import modelClasses.event.Event;
import modelClasses.requests.LoginRequest;
import modelClasses.responses.LoginServerConfigResponse;
import modelClasses.responses.LoginTaskResponse;
import utils.Core.ScheduleType;
import utils.FreshApp;
import utils.MyApplication;
import utils.Utils;
import webServices.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskControllerTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    private static LoginRequest request(int action, String user, String password) {
        LoginRequest request = new LoginRequest();
        request.setAction(action);
        request.setHosUsername(user);
        request.setPassword(password);
        return request;
    }

    /** Runs the task as the login screen does and waits for what reaches its listener. */
    private static LoginTaskResponse run(LoginTaskController task, LoginRequest request) throws InterruptedException {
        // A thread-safe queue, because the listener and the polling loop need not run on the same
        // thread.
        BlockingQueue<LoginTaskResponse> results = new LinkedBlockingQueue<>();
        task.setListener(results::add);
        task.execute(request);
        // The cap is 250 rounds of 20 ms, about 5 s; the loop ends early as soon as a result
        // arrives.
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // poll returns null when no result came, which the config test relies on.
        return results.poll();
    }

    @Test
    public void loginTakesTheServersAssetsElseTheLocalOnesOfTheHomeBase() throws Exception {
        // Valid credentials give code 1, driver 101 and the server's tractor. isSuccessful is a
        // separate flag and stays false here.
        LoginTaskResponse accepted = run(new LoginTaskController(), request(2, "jdoe", "Truck2026!"));
        assertEquals(1, accepted.getCode());
        assertEquals(101, accepted.getHosDriverResponse().getHosDriverId());
        assertEquals("T-501", accepted.getAssets().get(0).getTractorNumber());
        assertFalse(accepted.isSuccessful());

        // A local asset row under home base 11. The second driver's login is expected to return
        // it: the fallback to the local assets of the driver's home base.
        MySQLClass.getInstance(MyApplication.GetAppContext()).getWritableDatabase().execSQL(
                "INSERT INTO asset (hosAssetId, hosHomeBaseId, tractorNumber, ecmAddress, timestamp) VALUES (502, 11, 'T-502', '', 1)");
        LoginTaskResponse canadian = run(new LoginTaskController(), request(2, "mtremblay", "Route401!"));
        assertEquals("T-502", canadian.getAssets().get(0).getTractorNumber());

        // A user the server accepts but sends no driver data for gets code 0 and this message.
        LoginTaskResponse unregistered = run(new LoginTaskController(), request(2, "pending", "Pending2026!"));
        assertEquals(0, unregistered.getCode());
        assertEquals("The server sent no data for this driver. Contact your carrier.", unregistered.getMessage());

        LoginTaskResponse refused = run(new LoginTaskController(), request(2, "jdoe", "wrong"));
        assertEquals(0, refused.getCode());
        assertEquals("Invalid user name or password", refused.getMessage());
        // A refused login carries no asset list at all: null, not an empty list.
        assertNull(refused.getAssets());
    }

    private static List<Integer> scheduleTypes() {
        List<Integer> types = new ArrayList<>();
        // Ordered by type, so the list compares with the enum ordinals in enum order.
        for (String[] row : FreshApp.rows("SELECT type FROM schedule ORDER BY type")) {
            types.add(Integer.valueOf(row[0]));
        }
        return types;
    }

    @Test
    public void eldDownloadReplacesTheEventsAndSchedulesTheChecksTheirCodesCallFor() throws Exception {
        // The saved mobileId matches the local event's, so the event counts as this device's.
        Utils.SaveKey("mobileId", "seed-mobile-0001");
        Event local = new Event();
        local.setMobileId("seed-mobile-0001");
        local.setTimestamp(1);
        EventBL.AddEvent(local);

        // Action 3 needs no credentials. The download replaces the local event, leaving three
        // events, marks the ELD configured, records last sequence id 3 and creates three schedules
        // for the checks the event codes call for.
        LoginTaskResponse downloaded = run(new LoginTaskController(), request(3, null, null));
        assertTrue(downloaded.isSuccessful());
        assertEquals("", downloaded.getMessage());
        assertEquals("3", FreshApp.rows("SELECT COUNT(*) FROM event")[0][0]);
        assertEquals(1, EldBL.GetEld().getConfigured());
        assertEquals(3, EldBL.GetEld().getLastSequenceId());
        assertEquals(List.of(ScheduleType.POWER_DIAGNOSTIC.ordinal(), ScheduleType.POWER_MALFUNCTION.ordinal(),
                ScheduleType.ENGINE_SYNC_MALFUNCTION.ordinal()), scheduleTypes());

        // Under another mobileId the download leaves no events. The schedules stay at three, not
        // duplicated.
        Utils.SaveKey("mobileId", "new-device");
        assertTrue(run(new LoginTaskController(), request(3, null, null)).isSuccessful());
        assertEquals("0", FreshApp.rows("SELECT COUNT(*) FROM event")[0][0]);
        assertEquals(3, scheduleTypes().size());
    }

    @Test
    public void serverConfigGoesToItsDelegateNotToTheListener() throws Exception {
        BlockingQueue<Object> config = new LinkedBlockingQueue<>();
        LoginTaskController task = new LoginTaskController();
        task.setDelegateGetServerConfig(new IDelegateGetServerConfig() {
            public void onGetServerConfigSuccess(LoginServerConfigResponse response) { config.add(response); }
            public void onGetServerConfigFailure(Exception exception) { config.add(exception); }
        });
        // Action 4 never calls the listener, so run waits its full five seconds and returns null
        // while the response goes to the delegate.
        assertNull(run(task, request(4, "mtremblay", "Route401!")));
        // Waits up to 10 s for the delegate; the cast fails if an exception arrived instead.
        LoginServerConfigResponse response = (LoginServerConfigResponse) config.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, response.getCode());
        assertEquals("https://env2.hosservice.example", response.getUrlHos());
    }
}
