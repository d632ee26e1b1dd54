/*
 * Robolectric tests drive the signature screen end to end: each test opens VsSignatureActivity
 * with an intent carrying a DVIRStatus code and an optional inspector name, draws a stroke on the
 * pad with synthetic touch events, presses save, and checks what the screen wrote into the static
 * VsDVIRInspectionActivity.report. The @Before replaces that static report, resets the
 * mechanic-review flag and puts an active driver and co-driver into MySingleton. The screen takes
 * the driver's id and name from that shared state, not from the intent. assertStored ties the
 * image file on disk to the Base64 signature kept in the report, so both must hold the same bytes.
 */
package helios.hos.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import apollo.hos.R;
import modelClasses.Driver;
import modelClasses.ReportService;
import utils.Core.DVIRStatus;
import utils.FreshApp;
import utils.MySingleton;
import utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class VsSignatureActivityTest {

    /**
     * Before each test the rule drops the app singletons, MySingleton among them. After each test
     * it idles the main looper, so the drivers below have to be set again for every test.
     */
    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Kept here so that assertions can read, after a save, what the screen wrote into the report
     * it found through the static field.
     */
    private ReportService report;

    @Before
    public void newReport() {
        // A new report for every test, so that no signature saved by an earlier test is present
        // when the screen starts.
        report = new ReportService();
        VsDVIRInspectionActivity.report = report;
        // With false, a mechanic save fills the mechanic fields only; the first test sets it to
        // true before the CERTIFIED_BY_OTHER save.
        VsDVIRInspectionActivity.notMechanicReview = false;
        // The ids 101 and 102 become the signature file names SIGN_101.jpg and SIGN_102.jpg.
        MySingleton.getInstance().setActiveDriver(driver(101, "John", "Doe", 1));
        MySingleton.getInstance().setCoDriver(driver(102, "Marie", "Tremblay", 1));
    }

    private static Driver driver(int id, String first, String last, int ruleSet) {
        Driver driver = new Driver();
        driver.setHosDriverId(id);
        driver.setFirstName(first);
        driver.setLastName(last);
        // Rule set 1 gives the "Sign above" prompt, while rule set 6 on the active driver gives
        // the certification sentence, as the last test shows.
        driver.setRuleSet(ruleSet);
        return driver;
    }

    private static VsSignatureActivity open(DVIRStatus signer, String inspector) {
        // "ReportProgress" carries the signer as its DVIRStatus code and "InspectorName" carries
        // the name used by the mechanic and other signers; it is null for drivers.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VsSignatureActivity.class)
                .putExtra("ReportProgress", signer.getCode()).putExtra("InspectorName", inspector);
        // setup() runs create, start and resume, and visible() attaches the window, so the touches
        // and clicks that follow reach laid-out views.
        return Robolectric.buildActivity(VsSignatureActivity.class, intent).setup().visible().get();
    }

    /** Draws a stroke on the pad as a finger does. */
    private static void sign(VsSignatureActivity screen) {
        View pad = screen.findViewById(R.id.signature_pad);
        // All four events share one down time, and their event times step by 20 ms. The pad
        // therefore sees one stroke: down at (10,10), moves to (60,40) and (120,30), and up at
        // (120,30).
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 120, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 120, 30, 0));
    }

    private static void assertStored(File file, ReportService.SignerData signer, String name) throws Exception {
        // The path is the failure message, so a missing or empty file names itself.
        assertTrue(file.getPath(), file.isFile() && file.length() > 0);
        // The decoded report signature must equal the file's bytes exactly, which proves the image
        // written to disk and the one sent with the report are the same.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.decode(signer.getSignature(), Base64.DEFAULT));
        assertEquals(name, signer.getName());
    }

    @Test
    public void eachSignerSignatureGoesIntoTheReport() throws Exception {
        // With a null inspector the driver signer comes from the active driver in MySingleton.
        VsSignatureActivity screen = open(DVIRStatus.CERTIFIED_BY_DRIVER, null);
        assertEquals("Sign above", ((TextView) screen.findViewById(R.id.signature_pad_description)).getText().toString());
        sign(screen);
        screen.findViewById(R.id.mbSave).performClick();
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing());
        // The file lies in the album storage directory and is named after the active driver's HOS
        // id: 101 gives SIGN_101.jpg.
        assertEquals(new File(Utils.getAlbumStorageDirHOS(), "SIGN_101.jpg"), report.getDriverSignature());
        assertStored(report.getDriverSignature(), report.getDriverData(), "John Doe");
        assertEquals(101, report.getDriverData().getHosDriverId());

        // The co-driver's save goes into the same driver fields of the report and replaces the
        // driver's entry: the file becomes SIGN_102.jpg and the name becomes the co-driver's.
        screen = open(DVIRStatus.CERTIFIED_BY_CO_DRIVER, null);
        sign(screen);
        screen.findViewById(R.id.mbSave).performClick();
        assertEquals("SIGN_102.jpg", report.getDriverSignature().getName());
        assertStored(report.getDriverSignature(), report.getDriverData(), "Marie Tremblay");

        // For the mechanic, the intent's name is both the title suffix and the file-name prefix
        // with its space removed: "Jo Mechanic" gives SIGN_JoMechanic_ followed by a suffix the
        // test does not fix, so only the prefix is checked.
        screen = open(DVIRStatus.CERTIFIED_BY_MECHANIC, "Jo Mechanic");
        assertEquals("Mechanic signature Jo Mechanic", screen.getTitle().toString());
        sign(screen);
        screen.findViewById(R.id.mbSave).performClick();
        assertTrue(report.getMechanicSignature().getName().startsWith("SIGN_JoMechanic_"));
        assertStored(report.getMechanicSignature(), report.getMechanicData(), "Jo Mechanic");

        // With the flag true, the other signer's save fills the carrier signature and other data
        // and also copies them into the mechanic signature and name. Clearing those two fields
        // first shows that this save is what sets them.
        VsDVIRInspectionActivity.notMechanicReview = true;
        report.setMechanicSignature(null);
        report.setMechanicName("");
        screen = open(DVIRStatus.CERTIFIED_BY_OTHER, "Al Inspector");
        sign(screen);
        screen.findViewById(R.id.mbSave).performClick();
        assertStored(report.getCarrierSignature(), report.getOtherData(), "Al Inspector");
        assertEquals(report.getCarrierSignature(), report.getMechanicSignature());
        assertEquals("Al Inspector", report.getMechanicName());
    }

    @Test
    public void signingWithNoDriverInTheSessionWorksAndAFailedWriteKeepsTheScreen() throws Exception {
        // With no driver or co-driver in the session, the file name falls back to id 0 and the
        // stored name to an empty string.
        MySingleton.getInstance().setActiveDriver(null);
        MySingleton.getInstance().setCoDriver(null);
        // The report already holds a driver signature file, and the save still replaces it with
        // SIGN_0.jpg.
        report.setDriverSignature(new File(Utils.getAlbumStorageDirHOS(), "SIGN_101.jpg"));
        VsSignatureActivity screen = open(DVIRStatus.CERTIFIED_BY_DRIVER, null);
        sign(screen);
        screen.findViewById(R.id.mbSave).performClick();
        assertTrue(screen.isFinishing());
        assertStored(report.getDriverSignature(), report.getDriverData(), "");
        assertEquals("SIGN_0.jpg", report.getDriverSignature().getName());

        report.setDriverSignature(null);
        // SIGN_0.jpg is replaced by a non-empty directory of the same name, so writing the
        // co-driver's image to that path fails.
        File unwritable = new File(Utils.getAlbumStorageDirHOS(), "SIGN_0.jpg");
        assertTrue(unwritable.delete() && new File(unwritable, "taken").mkdirs());
        // The co-driver is null as well, so this save resolves to the same SIGN_0.jpg path.
        screen = open(DVIRStatus.CERTIFIED_BY_CO_DRIVER, null);
        sign(screen);
        screen.findViewById(R.id.mbSave).performClick();
        // A failed write keeps the screen open and leaves the report's driver signature null.
        assertFalse(screen.isFinishing());
        assertNull(report.getDriverSignature());
    }

    @Test
    public void anExistingDriverSignatureIsShownWithSignAgain() throws Exception {
        // Once the report holds a driver signature, the screen opens on the saved image with the
        // pad hidden, and "sign again" swaps the two.
        report.setDriverSignature(new File(Utils.getAlbumStorageDirHOS(), "SIGN_101.jpg"));
        VsSignatureActivity screen = open(DVIRStatus.CERTIFIED_BY_DRIVER, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acivSignature).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.signature_pad).getVisibility());
        screen.findViewById(R.id.llSignAgain).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.signature_pad).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.acivSignature).getVisibility());
    }

    @Test
    public void clearDisablesSaveAndCanadianRuleSetsDeclare() {
        // Only the active driver changes, to rule set 6, which switches the prompt to the
        // certification sentence.
        MySingleton.getInstance().setActiveDriver(driver(101, "John", "Doe", 6));
        VsSignatureActivity screen = open(DVIRStatus.CERTIFIED_BY_DRIVER, null);
        assertEquals("I certify that these entries are true and correct.",
                ((TextView) screen.findViewById(R.id.signature_pad_description)).getText().toString());
        // Save stays disabled until a stroke is drawn. Clear then disables both save and clear.
        assertFalse(screen.findViewById(R.id.mbSave).isEnabled());
        sign(screen);
        assertTrue(screen.findViewById(R.id.mbSave).isEnabled());
        screen.findViewById(R.id.mbClear).performClick();
        assertFalse(screen.findViewById(R.id.mbSave).isEnabled());
        assertFalse(screen.findViewById(R.id.mbClear).isEnabled());
    }
}
