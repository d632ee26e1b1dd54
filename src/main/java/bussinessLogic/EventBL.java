package bussinessLogic;

import dataAccess.MySQLClass;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Driver;
import modelClasses.event.Event;
import modelClasses.event.EventOrigin;

import utils.Core;
import utils.MyApplication;
import utils.MySingleton;
import utils.Utils;

/**
 * The ELD events stored on this device.
 */
public class EventBL {

    /** ELD event type of malfunctions and data diagnostics. */
    private static final int MALFUNCTION_DIAGNOSTIC_TYPE = 7;
    private static final int DIAGNOSTIC_LOGGED = 3;
    private static final int DIAGNOSTIC_CLEARED = 4;
    /** Record status of an event someone else asks the driver to accept. */
    private static final int CHANGE_REQUESTED = 3;

    public static void AddEvent(Event event) {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).AddEvent(event);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.AddEvent: ", ex.getMessage());
        }
    }

    public static void DeleteAllEvents() {

        try {

            MySQLClass.getInstance(MyApplication.GetAppContext()).DeleteTable("event");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.DeleteAllEvents: ", ex.getMessage());
        }
    }

    /**
     * The latest malfunction or diagnostic event of the device with that code, given as a quoted
     * literal such as "'1'"; null when there is none or on failure.
     */
    public static Event GetLastMalFunctionDiagnostic(String mobileId, String quotedCode) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext())
                    .GetLastMalFunctionDiagnostic(mobileId, quotedCode.replace("'", ""));

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.GetLastMalFunctionDiagnostic: ", ex.getMessage());
        }

        return null;
    }

    /**
     * Logs the data transfer diagnostic (logged true) or clears it, unless it already stands so.
     */
    public static void checkDataTransferDiagnostic(long timestamp, boolean logged) {

        try {

            String mobileId = MySingleton.getInstance().getMobileId();
            String code = Core.DiagnosticCode.DATA_TRANSFER.getCode();
            Event last = GetLastMalFunctionDiagnostic(mobileId, code);
            boolean active = last != null && last.getEventCode() == DIAGNOSTIC_LOGGED;

            if (logged != active) {
                Driver driver = MySingleton.getInstance().getActiveDriver();
                Event event = new Event();
                event.setHosDriverId(driver != null ? driver.getHosDriverId() : 0);
                event.setMobileId(mobileId);
                event.setTimestamp(timestamp);
                event.setEventType(MALFUNCTION_DIAGNOSTIC_TYPE);
                event.setEventCode(logged ? DIAGNOSTIC_LOGGED : DIAGNOSTIC_CLEARED);
                event.setMalfunctionDiagnosticCode(code);
                AddEvent(event);
            }

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.checkDataTransferDiagnostic: ", ex.getMessage());
        }
    }

    /**
     * Unidentified driving the driver is asked to take on; empty on failure.
     */
    public static List<Event> GetUnidentifiedEvents(int hosDriverId) {
        return GetRequestedEvents(hosDriverId, EventOrigin.ASSUMED_FROM_UNIDENTIFIED_DRIVER);
    }

    /**
     * Carrier edits the driver is asked to accept; empty on failure.
     */
    public static List<Event> GetCarrierEditEvents(int hosDriverId) {
        return GetRequestedEvents(hosDriverId, EventOrigin.EDIT_REQUESTED_BY_OTHER_USER);
    }

    private static List<Event> GetRequestedEvents(int hosDriverId, EventOrigin origin) {

        try {

            return MySQLClass.getInstance(MyApplication.GetAppContext()).GetEvents(hosDriverId, origin.ordinal(), CHANGE_REQUESTED);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.GetRequestedEvents: ", ex.getMessage());
        }

        return new ArrayList<>();
    }
}
