/*
 * Robolectric tests of LoginActivity against StandInServer, which is started once for the class,
 * with FreshApp applied around each test. logIn fills in the fields, taps Log in and waits for the
 * screen's answer. It is public because AppLauncher reuses it to log in from the command line. A
 * right login is judged by where the screen goes and what it stores; a wrong one by the message it
 * shows and what it leaves unset.
 */
package apollo.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import helios.hos.ui.activity.VsDevicesListActivity;
import utils.FreshApp;
import utils.MySingleton;
import webServices.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** Types the credentials, taps Log in and waits until the screen answers. */
    public static Intent logIn(LoginActivity screen, String user, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.etUserName)).setText(user);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        TextView message = screen.findViewById(R.id.tvMessage);
        // Polls for up to 500 × 20 ms = 10 s: sleeping lets the background request progress, and
        // idling runs what it posts back. The loop stops at the first started screen or shown
        // message.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Returns null both when a message appears and on timeout, so the return value alone
            // cannot tell these apart.
            if (next != null || message.getText().length() > 0) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void rightCredentialsOpenTheDevicesListWithTheDriverActive() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = logIn(screen, "jdoe", "Truck2026!");

        assertEquals(VsDevicesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("origin"));
        assertTrue(next.getBooleanExtra("login", false));
        // Success leaves driver 101 active, the carrier loaded, exactly one driver row saved and
        // the ELD marked configured.
        assertEquals(101, MySingleton.getInstance().getActiveDriver().getHosDriverId());
        assertEquals("Northern Freight Lines", MySingleton.getInstance().getHosAppClient().getCarrierName());
        assertEquals(1, FreshApp.rows("SELECT hosDriverId FROM driver").length);
        assertEquals(1, MySingleton.getInstance().getEld().getConfigured());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(logIn(screen, "jdoe", "wrong"));

        assertEquals("Invalid user name or password", ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        // After a failure the Log in button is usable again.
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());
        assertNull(MySingleton.getInstance().getActiveDriver());
        assertFalse(screen.isFinishing());
    }
}
