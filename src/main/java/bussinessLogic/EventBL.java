package bussinessLogic;

import com.google.gson.Gson;

import dataAccess.MySQLClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modelClasses.Driver;
import modelClasses.GPSLocation;
import modelClasses.Transfer;
import modelClasses.VehicleProfile;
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

    //region Event types and codes (ELD rule; cycle and operating zone from Canada's ELD standard)
    private static final int DUTY_STATUS_TYPE = 1;
    private static final int SPECIAL_DRIVING_TYPE = 3;
    private static final int MALFUNCTION_DIAGNOSTIC_TYPE = 7;
    private static final int CYCLE_TYPE = 9;
    private static final int OPERATING_ZONE_TYPE = 10;
    /** This app's record of an exemption the driver claimed. */
    private static final int EXEMPTION_TYPE = 20;
    private static final List<String> DUTY_STATUSES = Arrays.asList("OFF", "SB", "D", "ON");
    private static final int DIAGNOSTIC_LOGGED = 3;
    private static final int DIAGNOSTIC_CLEARED = 4;
    private static final int ACTIVE = 1;
    /** Record status of an event someone else asks the driver to accept. */
    private static final int CHANGE_REQUESTED = 3;
    //endregion

    private static MySQLClass database() {
        return MySQLClass.getInstance(MyApplication.GetAppContext());
    }

    private static Event first(List<Event> events) {
        return events.isEmpty() ? null : events.get(0);
    }

    public static void AddEvent(Event event) {

        try {

            event.setEventId(database().AddEvent(event));

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.AddEvent: ", ex.getMessage());
        }
    }

    public static void UpdateEvent(Event event) {

        try {

            database().UpdateEvent(event);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.UpdateEvent: ", ex.getMessage());
        }
    }

    public static void DeleteAllEvents() {

        try {

            database().DeleteTable("event");

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.DeleteAllEvents: ", ex.getMessage());
        }
    }

    /**
     * Queues the event for the server under the driver (the event's own when null).
     */
    public static void AddEventToTransfer(Event event, int motive, Driver driver) {

        try {

            Transfer transfer = new Transfer();
            transfer.setData(new Gson().toJson(event));
            transfer.setHosDriverId(driver != null ? driver.getHosDriverId() : event.getHosDriverId());
            transfer.setMotive(motive);
            TransferBL.AddTransferToTransfer(transfer);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.AddEventToTransfer: ", ex.getMessage());
        }
    }

    //region Queries; each gives null (or an empty list) when there is none or on failure

    private static List<Event> query(String selection, String[] args, String orderBy, String limit) {

        try {

            return database().GetEvents(selection, args, orderBy, limit);

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.query: ", ex.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * The latest malfunction or diagnostic event of the device with that code, given as a quoted
     * literal such as "'1'".
     */
    public static Event GetLastMalFunctionDiagnostic(String mobileId, String quotedCode) {
        return first(query("mobileId = ? AND eventType = ? AND malfunctionDiagnosticCode = ?",
                new String[]{mobileId, String.valueOf(MALFUNCTION_DIAGNOSTIC_TYPE), quotedCode.replace("'", "")},
                "timestamp DESC, eventId DESC", "1"));
    }

    /** The driver's last active duty status change up to the time. */
    public static Event GetBefore(int hosDriverId, long timestamp) {
        return first(query("hosDriverId = ? AND eventType = ? AND status = ? AND timestamp <= ?",
                new String[]{String.valueOf(hosDriverId), String.valueOf(DUTY_STATUS_TYPE), String.valueOf(ACTIVE), String.valueOf(timestamp)},
                "timestamp DESC, eventId DESC", "1"));
    }

    public static Event GetLastActiveDutyStatusChangeWithDriver(int hosDriverId) {
        return GetBefore(hosDriverId, Long.MAX_VALUE);
    }

    /** The last active duty status change of the vehicle's unidentified driver. */
    public static Event GetLastActiveDutyStatusChangeUnidentified(String tractorNumber, String vin) {
        return first(query("hosDriverId = 0 AND eventType = ? AND status = ? AND (tractorNumber = ? OR vin = ?)",
                new String[]{String.valueOf(DUTY_STATUS_TYPE), String.valueOf(ACTIVE), String.valueOf(tractorNumber), String.valueOf(vin)},
                "timestamp DESC, eventId DESC", "1"));
    }

    /** The driver's active duty status changes from the time on, oldest first. */
    public static List<Event> GetDutyStatusChangesSince(int hosDriverId, long timestamp) {
        return query("hosDriverId = ? AND eventType = ? AND status = ? AND timestamp >= ?",
                new String[]{String.valueOf(hosDriverId), String.valueOf(DUTY_STATUS_TYPE), String.valueOf(ACTIVE), String.valueOf(timestamp)},
                "timestamp, eventId", null);
    }

    /** Unidentified driving the driver is asked to take on. */
    public static List<Event> GetUnidentifiedEvents(int hosDriverId) {
        return GetRequestedEvents(hosDriverId, EventOrigin.ASSUMED_FROM_UNIDENTIFIED_DRIVER);
    }

    /** Carrier edits the driver is asked to accept. */
    public static List<Event> GetCarrierEditEvents(int hosDriverId) {
        return GetRequestedEvents(hosDriverId, EventOrigin.EDIT_REQUESTED_BY_OTHER_USER);
    }

    private static List<Event> GetRequestedEvents(int hosDriverId, EventOrigin origin) {
        return query("hosDriverId = ? AND origin = ? AND status = ?",
                new String[]{String.valueOf(hosDriverId), String.valueOf(origin.ordinal()), String.valueOf(CHANGE_REQUESTED)},
                "timestamp", null);
    }

    //endregion

    public static String GetNewDutyStatus(Event event) {
        return event.getNewDriverStatus();
    }

    /** Off duty and sleeper berth are off-duty time. */
    public static boolean newStatusIsOffTime(Event event) {
        return "OFF".equals(event.getNewDriverStatus()) || "SB".equals(event.getNewDriverStatus());
    }

    //region Builders: events of the active driver on this device and vehicle, not stored yet

    private static Event build(int eventType, int eventCode, int origin, String remark, long timestamp, int ruleSet, String location) {
        Driver driver = MySingleton.getInstance().getActiveDriver();
        VehicleProfile vehicle = MySingleton.getInstance().getVehicleProfile();
        Event event = new Event();
        event.setHosDriverId(driver != null ? driver.getHosDriverId() : 0);
        event.setMobileId(MySingleton.getInstance().getMobileId());
        event.setEventType(eventType);
        event.setEventCode(eventCode);
        event.setOrigin(origin);
        event.setRemark(remark);
        event.setTimestamp(timestamp);
        event.setRuleSet(ruleSet);
        event.setLocation(location);
        if (vehicle != null) {
            event.setTractorNumber(vehicle.getTractorNumber());
            event.setVin(vehicle.getTractorVin());
        }
        return event;
    }

    /** A change of the Canadian cycle (1 or 2). */
    public static Event buildCycleEvent(int cycle, int origin, String remark, long timestamp, int ruleSet, String location) {
        return build(CYCLE_TYPE, cycle, origin, remark, timestamp, ruleSet, location);
    }

    /** A change of the operating zone (a Core.JurisdictionCoordinates code). */
    public static Event buildJurisdictionEvent(int jurisdiction, int origin, String remark, long timestamp, int ruleSet, String location) {
        return build(OPERATING_ZONE_TYPE, jurisdiction, origin, remark, timestamp, ruleSet, location);
    }

    /** The driver claiming (or leaving) an exemption. */
    public static Event buildExemptionEvent(int code, int origin, String remark, long timestamp, String location, int exemption) {
        Driver driver = MySingleton.getInstance().getActiveDriver();
        Event event = build(EXEMPTION_TYPE, code, origin, remark, timestamp, driver != null ? driver.getRuleSet() : 0, location);
        event.setExemption(exemption);
        return event;
    }

    /**
     * A duty status change after the current event, entered by the driver (the active one when
     * null); personal use and yard moves are special driving.
     */
    public static Event buildNewEvent(Driver driver, Event current, long timestamp, String newStatus, boolean personalUse,
                                      boolean yardMove, String location, String remark) {
        Event event = build(personalUse || yardMove ? SPECIAL_DRIVING_TYPE : DUTY_STATUS_TYPE,
                personalUse ? 1 : yardMove ? 2 : DUTY_STATUSES.indexOf(newStatus) + 1,
                EventOrigin.EDITED_ENTERED_BY_DRIVER.ordinal(), remark, timestamp, current.getRuleSet(), location);
        if (driver != null) {
            event.setHosDriverId(driver.getHosDriverId());
        }
        event.setNewDriverStatus(newStatus);
        event.setExemption(current.getExemption());
        return event;
    }

    //endregion

    /** Places the event on this device and at the GPS fix, when there is one. */
    public static void SetLocationInfo(Event event, String mobileId, GPSLocation gpsLocation, String locationDescription) {
        event.setMobileId(mobileId);
        if (gpsLocation != null) {
            event.setLatitude(gpsLocation.getLatitude());
            event.setLongitude(gpsLocation.getLongitude());
        }
        if (locationDescription != null && !locationDescription.isEmpty()) {
            event.setLocation(locationDescription);
        }
    }

    /**
     * Ends the open unidentified driving of the vehicle (the active one when null): the
     * unidentified driver goes on duty now, and that is queued for the server.
     */
    public static void CheckCloseUnidentifiedEvent(Driver driver, VehicleProfile vehicle) {
        VehicleProfile active = vehicle != null ? vehicle : MySingleton.getInstance().getVehicleProfile();
        if (active == null) {
            return;
        }
        Event driving = GetLastActiveDutyStatusChangeUnidentified(active.getTractorNumber(), active.getTractorVin());
        if (driving != null && "D".equals(driving.getNewDriverStatus())) {
            Event onDuty = buildNewEvent(null, driving, System.currentTimeMillis() / 1000, "ON", false, false, driving.getLocation(),
                    driver != null ? driver.getHosUserName() : "");
            onDuty.setHosDriverId(0);
            onDuty.setOrigin(EventOrigin.AUTOMATICALLY_RECORDED.ordinal());
            AddEvent(onDuty);
            AddEventToTransfer(onDuty, Core.TransferMotive.ADD_EVENT.ordinal(), null);
        }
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
                Event event = build(MALFUNCTION_DIAGNOSTIC_TYPE, logged ? DIAGNOSTIC_LOGGED : DIAGNOSTIC_CLEARED,
                        EventOrigin.AUTOMATICALLY_RECORDED.ordinal(), "", timestamp, 0, "");
                event.setMalfunctionDiagnosticCode(code);
                AddEvent(event);
            }

        } catch (Exception ex) {

            Utils.SendErrorToFirebaseCrashlytics("EventBL.checkDataTransferDiagnostic: ", ex.getMessage());
        }
    }
}
