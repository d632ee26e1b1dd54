/*
 * Tests VsDriverProfileActivity by installing a driver and a carrier in MySingleton, and
 * optionally a GPS fix and earlier duty-status events. Each test opens the screen, changes
 * drop-downs or the exemption box, and saves. Saving takes two steps: mbSave on the screen returns
 * either a confirmation dialog or a refusal alert, and mbSave inside that confirmation commits the
 * change. Results are read from the driver stored as Gson JSON in the driver table, from events
 * filtered by type, from the transfer queue, and from the field errors and dialogs shown.
 */
package helios.hos.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import apollo.hos.LoginActivity;
import apollo.hos.LoginActivityTest;
import apollo.hos.R;
import bussinessLogic.EventBL;
import modelClasses.Driver;
import modelClasses.GPSLocation;
import modelClasses.HomeBase;
import modelClasses.HosClient;
import modelClasses.event.Event;
import services.GPSService;
import services.TransferService;
import utils.Core;
import utils.FreshApp;
import utils.MySingleton;
import webServices.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VsDriverProfileActivityTest {

    @Rule
    public final FreshApp freshApp = new FreshApp();

    /**
     * Distance unit code 1 is displayed as miles/gallons. The driver object itself is returned so
     * tests can watch the screen change it in place, for example rule set 5 becoming 6.
     */
    private static Driver driver(int ruleSet, int jurisdiction) {
        Driver driver = new Driver();
        driver.setHosDriverId(101);
        driver.setHosUserName("jdoe");
        driver.setFirstName("John");
        driver.setLastName("Doe");
        driver.setLicenseNumber("D-123-456");
        driver.setLicenseState("TX");
        driver.setTimeZone("America/Chicago");
        driver.setHomeBase(new HomeBase("Laredo yard", "100 Main St"));
        driver.setRuleSet(ruleSet);
        driver.setJurisdictionCode(jurisdiction);
        driver.setDistanceUnitCode(1);
        driver.setAllowExemptionSelection(1);
        MySingleton.getInstance().setActiveDriver(driver);
        HosClient carrier = new HosClient();
        carrier.setCarrierName("Northern Freight Lines");
        carrier.setCanadaEnabled(1);
        MySingleton.getInstance().setHosAppClient(carrier);
        return driver;
    }

    /**
     * Writes GPSService's private static lastLocation by reflection; the null target works because
     * the field is static. Tests that skip this step get a confirmation that asks for a typed
     * location instead.
     */
    private static void gpsFix() throws Exception {
        GPSLocation fix = new GPSLocation();
        fix.setLatitude(27.5);
        fix.setLongitude(-99.5);
        Field last = GPSService.class.getDeclaredField("lastLocation");
        last.setAccessible(true);
        last.set(null, fix);
    }

    /**
     * The timestamp is in seconds, secondsAgo before now. Adding a later event makes it the last
     * duty status the screen sees.
     */
    private static void lastDutyStatus(String status, long secondsAgo, double offAcum) {
        Event event = new Event();
        event.setHosDriverId(101);
        event.setEventType(1);
        event.setStatus(1);
        event.setNewDriverStatus(status);
        event.setOffAcum(offAcum);
        event.setTimestamp(System.currentTimeMillis() / 1000 - secondsAgo);
        EventBL.AddEvent(event);
    }

    private static VsDriverProfileActivity open() {
        return Robolectric.buildActivity(VsDriverProfileActivity.class).setup().get();
    }

    private static String text(VsDriverProfileActivity screen, int id) {
        View view = screen.findViewById(id);
        // AutoCompleteTextView fields are TextViews and are read directly; TextInputLayout fields
        // are read through their inner EditText.
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText().getText().toString()
                : ((TextView) view).getText().toString();
    }

    /** Picks an option of an exposed drop-down as a tap on it does. */
    private static void choose(VsDriverProfileActivity screen, int id, int position) {
        AutoCompleteTextView field = screen.findViewById(id);
        // A ListView holding the field's own adapter serves as the parent, so a listener that
        // looks the item up through the parent gets the chosen option.
        ListView list = new ListView(screen);
        list.setAdapter((ListAdapter) field.getAdapter());
        // Passing false sets the text without running the drop-down filter, which would otherwise
        // narrow the adapter to the matching options.
        field.setText(field.getAdapter().getItem(position).toString(), false);
        field.getOnItemClickListener().onItemClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the options by their displayed text. The AssertionError carries the missing option
     * so the failing test names it.
     */
    private static int position(VsDriverProfileActivity screen, int id, String option) {
        AutoCompleteTextView field = screen.findViewById(id);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).toString().equals(option)) {
                return i;
            }
        }
        throw new AssertionError(option);
    }

    /** Saves the profile; returns the confirmation dialog or the alert shown. */
    private static Dialog save(VsDriverProfileActivity screen) {
        screen.findViewById(R.id.mbSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The dialog layout reuses the mbSave id, so this clicks the commit button inside the dialog,
     * not the button on the screen.
     */
    private static void confirm(Dialog dialog) {
        dialog.findViewById(R.id.mbSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[][] events(int eventType) {
        // eventType is a plain int concatenated into the query. Rows come back oldest first as
        // code, status and timestamp.
        return FreshApp.rows("SELECT eventCode, newDriverStatus, timestamp FROM event WHERE eventType = " + eventType + " ORDER BY timestamp");
    }

    @Test
    public void profileShowsTheDriverAndSavesAChangedUnitThroughTheConfirmation() throws Exception {
        driver(1, 1);
        gpsFix();
        VsDriverProfileActivity screen = open();
        assertEquals("John Doe", text(screen, R.id.tilDriverName));
        assertEquals("jdoe", text(screen, R.id.tilHosId));
        assertEquals("Northern Freight Lines", text(screen, R.id.tilCarrierName));
        assertEquals("Laredo yard", text(screen, R.id.tilHomeBase));
        assertEquals("Central Standard Time", text(screen, R.id.tilTimeZone));
        assertEquals("D-123-456", text(screen, R.id.tilLicenseNumber));
        assertEquals("ELD", text(screen, R.id.tilOperatingMode));
        assertEquals("70 Hours/8 Days", text(screen, R.id.actvRuleSet));
        assertEquals(View.GONE, screen.findViewById(R.id.tilJurisdiction).getVisibility());
        assertEquals("miles/gallons", text(screen, R.id.actvDistanceUnit));
        assertEquals("Midnight", text(screen, R.id.actv24HrStartTime));
        assertFalse(((MaterialCheckBox) screen.findViewById(R.id.mcbExemption)).isChecked());

        // Position 1 of the distance drop-down is saved as code 2, while position 1 of the 24-hour
        // start drop-down is saved as 1, as the later assertions show.
        choose(screen, R.id.actvDistanceUnit, 1);
        choose(screen, R.id.actv24HrStartTime, 1);
        Dialog confirmation = save(screen);
        // Cancelling the confirmation leaves the active driver's unit at 1. The choices reach the
        // driver only through confirm.
        confirmation.findViewById(R.id.mbCancel).performClick();
        assertEquals(1, MySingleton.getInstance().getActiveDriver().getDistanceUnitCode());
        confirmation = save(screen);
        // For rule set 1 the confirmation shows limits of 11H driving, 14H on duty and 70H on
        // cycle.
        assertEquals("11H", ((TextView) confirmation.findViewById(R.id.mtvDriving)).getText().toString());
        assertEquals("14H", ((TextView) confirmation.findViewById(R.id.mtvOnDuty)).getText().toString());
        assertEquals("70H", ((TextView) confirmation.findViewById(R.id.mtvOnCycle)).getText().toString());
        confirm(confirmation);

        assertTrue(screen.isFinishing());
        Driver saved = new com.google.gson.Gson().fromJson(FreshApp.rows("SELECT data FROM driver")[0][0], Driver.class);
        assertEquals(2, saved.getDistanceUnitCode());
        assertEquals(1, saved.getStarting24hTime());
        // A successful save closes the screen, stores the changed driver and queues an
        // UPDATE_DRIVER transfer.
        assertEquals(String.valueOf(Core.TransferMotive.UPDATE_DRIVER.ordinal()), FreshApp.transfers()[0][2]);
    }

    @Test
    public void theProfileSavedAfterALoginComesBackAtTheNextLogin() throws Exception {
        StandInServer.start();
        LoginActivityTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdoe", "Truck2026!");
        gpsFix();
        VsDriverProfileActivity screen = open();
        assertEquals("Laredo yard", text(screen, R.id.tilHomeBase));
        assertEquals("miles/gallons", text(screen, R.id.actvDistanceUnit));
        choose(screen, R.id.actvDistanceUnit, 1);
        // After the save, sendTransfers is expected to empty the queue, and the next login brings
        // back unit code 2. Together these show that the saved profile survived the round trip
        // through login.
        confirm(save(screen));
        TransferService.sendTransfers();
        assertEquals(0, FreshApp.transfers().length);

        LoginActivityTest.logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "jdoe", "Truck2026!");
        assertEquals(2, MySingleton.getInstance().getActiveDriver().getDistanceUnitCode());
    }

    @Test
    public void canadianDriverShowsTheJurisdictionAndItsChangeIsAnEvent() throws Exception {
        // With rule set 5 and jurisdiction 2 the jurisdiction drop-down becomes visible. Changing
        // it raises the driving limit shown to 15H and writes an event of type 10 with code 3.
        driver(5, 2);
        gpsFix();
        VsDriverProfileActivity screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tilJurisdiction).getVisibility());
        assertEquals("Canada, south of 60°N", text(screen, R.id.actvJurisdiction));
        choose(screen, R.id.actvJurisdiction, 1);
        Dialog confirmation = save(screen);
        assertEquals("15H", ((TextView) confirmation.findViewById(R.id.mtvDriving)).getText().toString());
        confirm(confirmation);
        assertEquals("3", events(10)[0][0]);
    }

    @Test
    public void changingCanadianCyclesNeedsEnoughOffDutyTime() throws Exception {
        Driver driver = driver(5, 2);
        gpsFix();
        // An OFF status of one hour with offAcum 0 is refused. The rule set stays 5 and no type-9
        // event is written.
        lastDutyStatus("OFF", 3600, 0);
        VsDriverProfileActivity screen = open();
        choose(screen, R.id.actvRuleSet, position(screen, R.id.actvRuleSet, "Canada, Cycle 2"));
        AlertDialog refused = (AlertDialog) save(screen);
        assertEquals("Not enough off-duty time to change the cycle.", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertEquals(5, driver.getRuleSet());
        assertEquals(0, events(9).length);

        // A newer OFF event with offAcum 35.5 lets the same screen, still holding Canada Cycle 2,
        // save. The rule set becomes 6 and a type-9 event with code 2 is written.
        lastDutyStatus("OFF", 1800, 35.5);
        confirm(save(screen));
        assertEquals(6, driver.getRuleSet());
        assertEquals("2", events(9)[0][0]);
    }

    @Test
    public void claimingAnExemptionGoesOffDutyFirstUnlessAlreadyOff() throws Exception {
        driver(1, 1);
        gpsFix();
        // The last status is ON, so claiming the exemption first writes one OFF event. The type-20
        // exemption event is stamped exactly one second after it, 100 then 101 for example, which
        // keeps the OFF event ordered first.
        lastDutyStatus("ON", 600, 0);
        VsDriverProfileActivity screen = open();
        ((MaterialCheckBox) screen.findViewById(R.id.mcbExemption)).setChecked(true);
        confirm(save(screen));
        String[][] off = FreshApp.rows("SELECT timestamp FROM event WHERE newDriverStatus = 'OFF'");
        String[][] exemption = events(20);
        assertEquals(1, off.length);
        assertEquals(Long.parseLong(off[0][0]) + 1, Long.parseLong(exemption[0][2]));

        // The duty status is now OFF, so a second claim adds only a second type-20 event and no
        // new OFF event.
        MySingleton.getInstance().getActiveDriver().setExemption(0);
        screen = open();
        ((MaterialCheckBox) screen.findViewById(R.id.mcbExemption)).setChecked(true);
        confirm(save(screen));
        assertEquals(1, FreshApp.rows("SELECT timestamp FROM event WHERE newDriverStatus = 'OFF'").length);
        assertEquals(2, events(20).length);
    }

    @Test
    public void aBlankCustomReasonAndAShortLocationAreRefused() throws Exception {
        Driver driver = driver(1, 1);
        // Exemption 15 preset on the driver appears to require a custom reason, so saving with
        // none marks the reason field Required.
        driver.setExemption(15);
        VsDriverProfileActivity screen = open();
        choose(screen, R.id.actvDistanceUnit, 1);
        save(screen);
        assertEquals("Required", ((TextInputLayout) screen.findViewById(R.id.tilExemptionReason)).getError().toString());

        // No GPS fix was set, so the confirmation shows a location field. "ab" has two characters,
        // below the minimum of 3, and is refused while the screen stays open; a 10-character
        // location passes.
        driver.setExemption(0);
        screen = open();
        choose(screen, R.id.actvDistanceUnit, 1);
        Dialog confirmation = save(screen);
        TextInputLayout location = confirmation.findViewById(R.id.tilLocation);
        assertEquals(View.VISIBLE, location.getVisibility());
        location.getEditText().setText("ab");
        confirm(confirmation);
        assertEquals("Between 3 and 60 characters", location.getError().toString());
        assertFalse(screen.isFinishing());
        location.getEditText().setText("Laredo, TX");
        confirm(confirmation);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCustomReasonPickedFromTheListIsRequiredAndTheTypedOneIsSaved() throws Exception {
        Driver driver = driver(1, 1);
        gpsFix();
        VsDriverProfileActivity screen = open();
        ((MaterialCheckBox) screen.findViewById(R.id.mcbExemption)).setChecked(true);
        // The last option of the reason list opens the custom-reason field, which must then be
        // filled in.
        choose(screen, R.id.actvExemptionReason, ((AutoCompleteTextView) screen.findViewById(R.id.actvExemptionReason)).getAdapter().getCount() - 1);
        save(screen);
        assertEquals("Required", ((TextInputLayout) screen.findViewById(R.id.tilExemptionReason)).getError().toString());

        ((TextInputLayout) screen.findViewById(R.id.tilCustomExemptionReason)).getEditText().setText("Relief supplies");
        confirm(save(screen));
        // The typed text, not the list option, becomes the driver's exemption reason.
        assertEquals("Relief supplies", driver.getReasonExemption());
    }

    @Test
    public void canadaNeedsACertifiedDeviceAndLeavingOntarioAsksToDropTheExemption() throws Exception {
        driver(1, 1);
        // With a saved ELD, choosing Canada Cycle 1 shows a validation alert. Its negative button
        // puts the rule set back to 70 Hours/8 Days, and the confirmation then hides the
        // cycle-change box.
        MySingleton.getInstance().getEld().setDeviceAddress("00:00:00:00:0B:01");
        MySingleton.getInstance().getEld().setDeviceName("GX6-1");
        VsDriverProfileActivity screen = open();
        choose(screen, R.id.actvRuleSet, position(screen, R.id.actvRuleSet, "Canada, Cycle 1"));
        AlertDialog validation = (AlertDialog) ShadowDialog.getLatestDialog();
        validation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("70 Hours/8 Days", text(screen, R.id.actvRuleSet));
        assertEquals(View.GONE, save(screen).findViewById(R.id.mcbCycleChange).getVisibility());

        // Rule set 29 with jurisdiction 2 and exemption 11 opens with the exemption checked.
        // Switching to 70 Hours/8 Days asks whether to remove the exemption.
        Driver ontario = driver(29, 2);
        ontario.setExemption(11);
        screen = open();
        assertTrue(((MaterialCheckBox) screen.findViewById(R.id.mcbExemption)).isChecked());
        choose(screen, R.id.actvRuleSet, position(screen, R.id.actvRuleSet, "70 Hours/8 Days"));
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) remove.findViewById(android.R.id.message)).getText().toString()
                .startsWith("The new rule set does not allow your exemption."));
        // Declining keeps the exemption and leaves the cycle-change box hidden.
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, save(screen).findViewById(R.id.mcbCycleChange).getVisibility());
        choose(screen, R.id.actvRuleSet, position(screen, R.id.actvRuleSet, "70 Hours/8 Days"));
        remove = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the same option again and accepting this time unchecks the exemption.
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((MaterialCheckBox) screen.findViewById(R.id.mcbExemption)).isChecked());
    }
}
