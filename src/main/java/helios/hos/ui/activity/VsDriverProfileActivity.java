/*
 * Shows the active driver's profile and lets the driver change the rule set, the Canada
 * jurisdiction, the distance unit, the 24-hour start time and the exemption, then records the
 * confirmed changes as log events. onResume reads the driver from MySingleton and runs Init,
 * LoadingUI and LoadingEvent in that order, because the lists must exist before the views are
 * bound and the dropdowns are filled. Each dropdown listener stores its pick in a selected* field
 * and calls checkIfExistSomeChange, which enables Save only while a pick or the exemption reason
 * differs from the driver. Save validates the input, snapshots the driver, writes the picks into
 * it and opens the ConfirmChangeCycle dialog. Confirming there builds the cycle, jurisdiction and
 * exemption events, updates and queues the driver and starts an AdjusterTaskController; cancelling
 * restores the snapshot.
 */
package helios.hos.ui.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import apollo.hos.LoginActivity;
import apollo.hos.R;
import apollo.hos.jurisdiction.JurisdictionDataManager;
import apollo.hos.notification.LocalNotificationManager;

import bussinessLogic.DriverAcumBL;
import bussinessLogic.DriverBL;
import bussinessLogic.EventBL;
import bussinessLogic.ExemptionBL;
import bussinessLogic.HosClientBL;
import bussinessLogic.RuleSetBL;
import bussinessLogic.rulesets.EventManagerUtil;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;

import ecm.connection.BluetoothConnectionManager;
import ecm.connection.ConnectionManager;

import interfaces.IDelegateAdjusterTaskControl;
import interfaces.IUpdateLocationSelected;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Driver;
import modelClasses.GPSLocation;
import modelClasses.HosClient;
import modelClasses.RuleSet;
import modelClasses.VehicleProfile;
import modelClasses.event.Event;
import modelClasses.event.EventOrigin;
import modelClasses.event.Header;
import modelClasses.exemption.Exemption;
import modelClasses.exemption.ExemptionType;
import modelClasses.geolocation.GeoLocation;
import modelClasses.requests.AdjusterTaskParams;

import tasks.AdjusterTaskController;

import utils.Core;
import utils.Core.JurisdictionCoordinates;
import utils.Core.TransferMotive;
import utils.KeyValue;
import utils.LocaleManager;
import utils.MySingleton;
import utils.Utils;

/**
 * Implements IDelegateAdjusterTaskControl to receive onAdjustedTask from the adjuster task, and
 * IUpdateLocationSelected to receive OnLocationSelected and CancelLocationSelected for the
 * location field of the confirm dialog.
 */
public class VsDriverProfileActivity extends AppCompatActivity implements IDelegateAdjusterTaskControl, IUpdateLocationSelected {
    /**
     * Code for no exemption and no jurisdiction. Save sends UNSET_CODE as the new exemption when
     * no exemption is chosen, and as the new jurisdiction when a Canada rule set has an empty
     * jurisdiction field. ConfirmChangeCycle counts only a move to or from this value as an
     * exemption change.
     */
    public static final int UNSET_CODE = 0;
    //region Attributes
    private static final String TAG = VsDriverProfileActivity.class.getSimpleName();

    private MaterialButton mbSave;
    /**
     * Fields of the profile form, bound in LoadingUI. Only their edit texts are filled, from the
     * driver and the HOS client; the jurisdiction layout is also shown, hidden, enabled or
     * disabled by rule set.
     */
    private TextInputLayout tilDriverName,
            tilHosId,
            tilCarrierName,
            tilCarrierId,
            tilHomeBase,
            tilTimeZone,
            tilLicenseNumber,
            tilLicenseState,
            tilOperatingMode,
            tilJurisdiction;

    /**
     * Dropdowns that are filled by the setup* methods; their item listeners store the pick in the
     * matching selected* field.
     */
    private AutoCompleteTextView actvRuleSet;
    private AutoCompleteTextView actvJurisdiction;
    private AutoCompleteTextView actvDistanceUnit;
    private AutoCompleteTextView actv24HrStartTime;

    private MaterialCheckBox mcbExemption;
    private AutoCompleteTextView actvExemptionReason;
    private TextInputLayout tilCustomExemptionReason;
    /**
     * Holds the exemption reason controls. It is set INVISIBLE, not GONE, when no exemption is
     * chosen, so the row keeps its space in the layout.
     */
    private LinearLayoutCompat llExemptionReason;
    private TextInputLayout tilExemptionReason;

    /**
     * Read from MySingleton on every onResume. Save writes the picks into this object before the
     * confirm dialog opens, and the dialog's Cancel replaces it with driverBeforeSave.
     */
    private Driver activeDriver;
    private HosClient hosClient;
    /**
     * Exemptions for one rule set, replaced as a whole by updateExemptionsByRuleSet. The checkbox
     * listener takes entry 0 as the default pick, and the reason adapter draws the last entry as a
     * row with a single text.
     */
    private List<Exemption> exemptions;
    /**
     * True while the custom-reason exemption is picked. Save then reads the reason from
     * tilCustomExemptionReason and refuses a blank one.
     */
    boolean isCustom = false;
    /**
     * Reason that Save writes into the driver while the checkbox is checked.
     * checkIfExistSomeChange compares it with the driver's stored reason, so any edit to it counts
     * as a change.
     */
    private String exemptionReason = "";
    private RuleSet selectedRuleSet;
    private List<RuleSet> ruleSets;
    /**
     * Choices built in Init. The selected* values point at entries of these lists or, for the
     * jurisdiction, at new USA or CANADA_SOUTH objects; every comparison is made by id, never by
     * reference.
     */
    private ArrayList<KeyValue> units;
    private ArrayList<KeyValue> starting24hTimeItems;
    private KeyValue selectedDistanceUnit;
    private KeyValue selected24HrStartTime;
    private KeyValue selectedJurisdiction;
    private ArrayList<KeyValue> canadaJurisdictions;
    /**
     * Adjuster task started by the confirm dialog's Save. onPause detaches its listener.
     */
    private AdjusterTaskController task = null;
    /**
     * Only the most recent loading dialog is held, because ShowLoadingDialog overwrites the field
     * on each call.
     */
    private AlertDialog loadingDialog;
    /**
     * Location field inside the confirm dialog, assigned each time ConfirmChangeCycle builds that
     * dialog. The geolocation result and OnLocationSelected write into it, which is why
     * OnLocationSelected checks it for null.
     */
    private TextInputLayout tilLocation;
    private Exemption selectedExemption;
    /**
     * Deep copy of the driver, made by a Gson round trip before Save changes any value. The
     * confirm dialog's Cancel puts it back both here and in MySingleton.
     */
    private Driver driverBeforeSave;
    //endregion

    public VsDriverProfileActivity() {
        // Starts with an empty list, so the field is not null before Init loads the exemptions of
        // the driver's rule set.
        exemptions = new ArrayList<>();
    }

    /**
     * Registered while the activity is constructed, because registerForActivityResult must be
     * called before the activity is created. On RESULT_OK it reads a GeoLocation from the LOCATION
     * extra and copies a non-empty geographical name into the dialog's location field. Any other
     * result leaves the field as it was.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    ActivityResultLauncher<Intent> GeoLocationActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                if (result.getResultCode() == RESULT_OK) {
                    GeoLocation geoLocation = (GeoLocation) result.getData().getSerializableExtra("LOCATION");
                    if (geoLocation != null && geoLocation.getGeoGraphicalName().length() > 0) {
                        tilLocation.getEditText().setText(geoLocation.getGeoGraphicalName());
                    }
                }
            }
    );


    //region Confirm Change Cycle
    private void ConfirmChangeCycle(int oldRuleSet, int newRuleSet, int oldJurisdiction, int newJurisdiction, int oldExemption, int newExemption) {
        // Builds the confirm dialog for changes that Save has already written into activeDriver.
        // For example, oldExemption 3 and newExemption 5 differ, but neither is UNSET_CODE, so no
        // exemption event is built; 0 to 5 builds one. Any exception while the dialog is built is
        // sent to Crashlytics, and then no dialog appears.
        try {
            boolean confirmRuleSetChange = oldRuleSet != newRuleSet;
            boolean confirmJurisdictionChange = oldJurisdiction != newJurisdiction;
            // Only entering or leaving an exemption counts as an exemption change
            boolean confirmExemptionChange = oldExemption != newExemption && (oldExemption == UNSET_CODE || newExemption == UNSET_CODE);

            // Save always passes the USA code as the new jurisdiction for a non-Canada rule set.
            // The selection is set to USA here so that the checkbox text below names it.
            if (newJurisdiction == JurisdictionCoordinates.USA.getCode()) {
                selectedJurisdiction = new KeyValue(JurisdictionCoordinates.USA.getCode(), JurisdictionCoordinates.USA.getValue());
            }

            // create a custom alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(VsDriverProfileActivity.this, R.style.CustomAlertDialog);
            // The layout is inflated without a parent, and the dialog supplies the container
            // through setView.
            LayoutInflater inflater = (LayoutInflater) getSystemService(VsDriverProfileActivity.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_vs_cycle_change, null, false);

            MaterialCheckBox mcbCycleChange = view.findViewById(R.id.mcbCycleChange);
            MaterialCheckBox mcbJurisdictionChange = view.findViewById(R.id.mcbJurisdictionChange);
            MaterialTextView mtvDriving = view.findViewById(R.id.mtvDriving);
            MaterialTextView mtvOnDuty = view.findViewById(R.id.mtvOnDuty);
            MaterialTextView mtvOnCycle = view.findViewById(R.id.mtvOnCycle);
            MaterialTextView mtvMissingLocation = view.findViewById(R.id.mtvMissingLocation);
            MaterialButton mbCancel = view.findViewById(R.id.mbCancel);
            MaterialButton mbSave = view.findViewById(R.id.mbSave);
            LinearLayoutCompat llCycleColumn = view.findViewById(R.id.llCycleColumn);
            // Overwrites the field, so that the launcher result and OnLocationSelected fill this
            // dialog's location field and not one from an earlier dialog.
            tilLocation = view.findViewById(R.id.tilLocation);

            // The hours shown are for the new rule set and jurisdiction, with false passed as the
            // third argument. On-duty hours also depend on whether the driver's short-haul flag
            // equals 1.
            int driving = EventManagerUtil.getDrivingShiftHoursAmount(newRuleSet, newJurisdiction, false);
            int onDuty = EventManagerUtil.getOnDutyShiftHoursAmount(newRuleSet, newJurisdiction, false, activeDriver.getShortHaulEnabled().intValue() == 1);
            mtvDriving.setText(String.format("%sH", driving));
            mtvOnDuty.setText(String.format("%sH", onDuty));

            // A location is asked for only when Utils.getGeoLocation returns an empty string. The
            // flag is captured once, so the Save handler below checks against the state at the
            // time the dialog was built.
            final boolean needGeolocation = Utils.getGeoLocation().length() == 0;

            // Oilfield Canada, Alberta and Mexico rule sets hide the cycle column; every other
            // rule set shows the on-duty cycle hours for the new rule set and jurisdiction.
            if (Utils.isOilfieldCanada(newRuleSet) || Utils.isAlberta(newRuleSet) || Utils.isMexico(newRuleSet)) {
                llCycleColumn.setVisibility(View.GONE);
            } else {
                mtvOnCycle.setText(String.format("%sH", EventManagerUtil.getOnDutyCycleHoursAmount(newRuleSet, newJurisdiction)));
                llCycleColumn.setVisibility(View.VISIBLE);
            }

            // Each confirm checkbox is shown only for a change that actually happened, and its
            // text names the new rule set or the new jurisdiction.
            if (confirmRuleSetChange) {
                mcbCycleChange.setText(getString(R.string.confirm_changes_cycle_set, selectedRuleSet.getRulesetName()));
                mcbCycleChange.setVisibility(View.VISIBLE);
            } else {
                mcbCycleChange.setVisibility(View.GONE);
            }

            if (confirmJurisdictionChange) {
                mcbJurisdictionChange.setText(getString(R.string.confirm_changes_jurisdiction, selectedJurisdiction.getValue()));
                mcbJurisdictionChange.setVisibility(View.VISIBLE);
            } else {
                mcbJurisdictionChange.setVisibility(View.GONE);
            }


            // The missing-location note and the field appear together, only when no geolocation is
            // known.
            if (needGeolocation) {
                mtvMissingLocation.setVisibility(View.VISIBLE);
                tilLocation.setVisibility(View.VISIBLE);
            } else {
                mtvMissingLocation.setVisibility(View.GONE);
                tilLocation.setVisibility(View.GONE);
            }

            //Typing and the end icon are disabled when a location is missing for a Canada rule set
            if (needGeolocation && Utils.isCanada(newRuleSet)) {
                tilLocation.getEditText().setInputType(InputType.TYPE_NULL);
                tilLocation.setEndIconMode(TextInputLayout.END_ICON_NONE);
            } else {
                tilLocation.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                tilLocation.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            }

            // Clearing focus keeps the keyboard from opening on the field as soon as the dialog is
            // shown.
            tilLocation.getEditText().clearFocus();

            //For a Canada rule set the location can only be picked through the end icon
            if (Utils.isCanada(activeDriver.getRuleSet())) {
                // activeDriver already holds the new rule set at this point, because Save set it
                // before calling this method. Removing the key listener stops typing even where
                // the input type above allows text, so the end icon is the only way in.
                tilLocation.getEditText().setKeyListener(null);
                tilLocation.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            } else {
                tilLocation.setEndIconMode(TextInputLayout.END_ICON_NONE);
            }

            // The error icon and the end icon both clear the error and open the geolocation
            // picker. Each shows a loading dialog first, and openGeoLocationActivityForResult
            // hides it right after the launch.
            tilLocation.setErrorIconOnClickListener(v -> {
                tilLocation.setError(null);
                tilLocation.clearFocus();
                ShowLoadingDialog(getString(R.string.loading));
                openGeoLocationActivityForResult();
            });
            tilLocation.setEndIconOnClickListener(v -> {
                tilLocation.setError(null);
                tilLocation.getEditText().clearFocus();
                ShowLoadingDialog(getString(R.string.text_loading_geolocations));
                openGeoLocationActivityForResult();
            });

            builder
                    .setCancelable(false)
                    .setView(view)
                    .setCancelable(false);

            AlertDialog alertDialog = builder.create();

            // Nothing is built or saved on this path; the dialog closes and the driver returns to
            // its values from before Save.
            mbCancel.setOnClickListener(v -> {
                if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                // Nothing was confirmed, so the driver goes back to its values before Save.
                this.activeDriver = driverBeforeSave;
                MySingleton.getInstance().setActiveDriver(driverBeforeSave);
            });

            // Applies the confirmed changes in a fixed order: location check, cycle event,
            // jurisdiction event, exemption events, Canada flags, then the driver update and the
            // adjuster task.
            mbSave.setOnClickListener(v -> {
                String newLocation = "";
                boolean locationValidationFails = false;

                if (needGeolocation) {
                    // The trimmed text must be at least 3 characters and the untrimmed text at
                    // most 60. For example, "  ab " trims to 2 characters and fails. On failure
                    // the dialog stays open with the error and nothing is recorded.
                    if (tilLocation.getEditText().getText().toString().trim().length() < 3 || tilLocation.getEditText().getText().toString().length() > 60) {
                        tilLocation.setError(getString(R.string.field_between, 3, 60));
                        locationValidationFails = true;
                    }
                }

                if (!locationValidationFails) {
                    // When a location was already known, newLocation stays the empty string, and
                    // the cycle, jurisdiction and exemption events receive that empty string.
                    if (needGeolocation)
                        newLocation = tilLocation.getEditText().getText().toString().trim();

                    if (confirmRuleSetChange) {
                        // A cycle event is built only for a move between two Canada rule sets; a
                        // change with a non-Canada side adds none here. For example, moving to
                        // rule set 6 records cycle 2, and any other Canada target records cycle 1.
                        if (Utils.isCanada(oldRuleSet) && Utils.isCanada(newRuleSet)) {
                            int cycle = newRuleSet == 6 ? 2 : 1;
                            //Cycle Change Event
                            Event newEvent = EventBL.buildCycleEvent(cycle, EventOrigin.EDITED_ENTERED_BY_DRIVER.ordinal(), getString(R.string.text_remark_cycle, String.valueOf(cycle)),
                                    System.currentTimeMillis() / 1000,
                                    newRuleSet,
                                    newLocation);

                            // Each built event is first queued for transfer and then added
                            // locally. A null result from the builder skips both steps.
                            if (newEvent != null) {
                                // Adding Transfer ...
                                EventBL.AddEventToTransfer(newEvent, TransferMotive.ADD_EVENT.ordinal(), null);
                                EventBL.AddEvent(newEvent);
                            }
                        }
                    }

                    // The event remark shows the numeric jurisdiction code, and the event is
                    // stamped with the current time in seconds.
                    if (confirmJurisdictionChange) {
                        //Jurisdiction Change Event
                        Event newEvent = EventBL.buildJurisdictionEvent(newJurisdiction,
                                EventOrigin.EDITED_ENTERED_BY_DRIVER.ordinal(),
                                getString(R.string.text_remark_jurisdiction, String.valueOf(newJurisdiction)),
                                System.currentTimeMillis() / 1000,
                                newRuleSet,
                                newLocation);

                        if (newEvent != null) {
                            //Adding Transfer ...
                            EventBL.AddEventToTransfer(newEvent, TransferMotive.ADD_EVENT.ordinal(), null);
                            EventBL.AddEvent(newEvent);
                        }

                        //Remove pending jurisdiction notifications
                        LocalNotificationManager.getInstance().removeNotifications(7);
                        JurisdictionDataManager.getInstance().setLastJurisdiction(null);
                    }

                    // Runs only when the driver enters or leaves an exemption. Switching from one
                    // exemption to another updates the driver without adding any event.
                    if (confirmExemptionChange) {
                        // Adding Transfer ...
                        GPSLocation gpsLocation = Utils.GetGPSLocation();
                        String reasonExemption = activeDriver.getReasonExemption();
                        // One timestamp in seconds is shared by both events: the OFF event uses
                        // it, and the exemption event uses it plus one second. For example, an OFF
                        // event at 1000 means an exemption event at 1001.
                        long newEventTimestamp = System.currentTimeMillis() / 1000;

                        //Unless the driver is already off duty, an OFF event is added before the exemption event
                        Event currentEvent = EventBL.GetBefore(activeDriver.getHosDriverId(),
                                newEventTimestamp);

                        if (currentEvent == null) {
                            currentEvent = new Event();
                            currentEvent.setNewDriverStatus("OFF");
                            currentEvent.setHosHeaderId(0);
                            currentEvent.setTimestamp(newEventTimestamp);
                        }

                        if (!EventBL.newStatusIsOffTime(currentEvent)) {
                            // The GPS reading taken above is used both for this OFF event and for
                            // the exemption event, so both carry the same location info.
                            Event newEvent = EventBL.buildNewEvent(
                                    null,
                                    currentEvent,
                                    newEventTimestamp,
                                    "OFF",
                                    false,
                                    false,
                                    Utils.getGeoLocation(),
                                    "");

                            //Set the Event type.
                            newEvent.setType(Core.HeaderType.EVENT_BEFORE_EXEMPT.ordinal());
                            EventBL.SetLocationInfo(newEvent, MySingleton.getInstance().getMobileId(), gpsLocation, "");
                            EventManagerUtil.UpdateValuesForDutyStatusChange(newEvent, currentEvent, activeDriver, new ArrayList<>(), TransferMotive.ADD_EVENT.ordinal(), null);
                        }

                        VehicleProfile activeVehicle = MySingleton.getInstance().getVehicleProfile();
                        //For a driver without an exemption, an exempt driving event of the vehicle's unidentified driver
                        //after the driver's last duty status change gets closed.
                        if (activeDriver.getExemption() == UNSET_CODE) {
                            // activeDriver already carries the new exemption, so this branch runs
                            // when the driver is leaving an exemption. Nothing happens here
                            // without an active vehicle.
                            if (activeVehicle != null) {
                                Header lastDriverEvent = EventBL.GetLastActiveDutyStatusChangeWithDriver(activeDriver.getHosDriverId());
                                Event lastUnidentifiedEvent = EventBL.GetLastActiveDutyStatusChangeUnidentified(activeVehicle.getTractorNumber(),
                                        activeVehicle.getTractorVin());

                                // The comparison is >=, so an unidentified event at the same
                                // second as the driver's last change still qualifies. For example,
                                // 1000 >= 1000 passes, while 999 does not.
                                if (lastUnidentifiedEvent != null && lastDriverEvent != null && lastUnidentifiedEvent.getTimestamp() >= lastDriverEvent.getTimestamp()) {
                                    if ("D".equals(EventBL.GetNewDutyStatus(lastUnidentifiedEvent)) && lastUnidentifiedEvent.getExemption() >= 1)
                                        EventBL.CheckCloseUnidentifiedEvent(activeDriver, null);
                                }
                            }
                        }

                        // newExemption is passed twice, together with the reason the driver holds
                        // after Save. That reason is the empty string when the checkbox was
                        // unchecked at Save.
                        Event newEvent = EventBL.buildExemptionEvent(newExemption,
                                EventOrigin.EDITED_ENTERED_BY_DRIVER.ordinal(), reasonExemption,
                                newEventTimestamp + 1, newLocation, newExemption);
                        if (newEvent != null) {
                            EventBL.SetLocationInfo(newEvent, MySingleton.getInstance().getMobileId(), gpsLocation, "");
                            EventBL.AddEventToTransfer(newEvent, TransferMotive.ADD_EVENT.ordinal(), null);
                            EventBL.AddEvent(newEvent);
                        }
                    }

                    ShowLoadingDialog(getString(R.string.updating_logs));

                    // For any Canada rule set, the Canada flag of the driver is set to 1 if it is
                    // 0. If the HOS client's flag is 0, the client is updated, queued for
                    // transfer, stored in MySingleton and passed to ManageHosClient. The driver's
                    // flag is saved by the update just below.
                    if (Utils.isCanada(this.activeDriver.getRuleSet())) {
                        if (this.activeDriver.getCanadaEnabled().intValue() == 0) {
                            this.activeDriver.setCanadaEnabled(1);
                        }
                        // This local client hides the field of the same name and is read fresh
                        // from MySingleton.
                        HosClient hosClient = MySingleton.getInstance().getHosAppClient();
                        if (hosClient != null && hosClient.getCanadaEnabled().intValue() == 0) {
                            hosClient.setCanadaEnabled(1);
                            HosClientBL.AddHosClientToTransfer(hosClient, this.activeDriver);
                            MySingleton.getInstance().setHosAppClient(hosClient);
                            HosClientBL.ManageHosClient(hosClient);
                        }
                    }

                    // Update driver
                    DriverBL.UpdateDriver(this.activeDriver);
                    DriverBL.AddDriverToTransfer(this.activeDriver);
                    // The task receives the driver and a cycle timestamp taken from the driver's
                    // accumulator and rule set. This activity is its listener until onPause clears
                    // it.
                    task = new AdjusterTaskController();
                    task.setListener(this);
                    AdjusterTaskParams params = new AdjusterTaskParams(this.activeDriver,
                            EventManagerUtil.GetDaysCycleTimestamp(DriverAcumBL.GetDriverAcum(this.activeDriver.getHosDriverId()),
                                    this.activeDriver.getRuleSet()));
                    task.execute(params);

                    // The loading dialog is hidden right after execute, without waiting for
                    // onAdjustedTask.
                    HideLoadingDialog();
                    alertDialog.dismiss();
                    // Leaving here pauses the activity, and onPause detaches the task and lets it
                    // finish.
                    this.onBackPressed();
                }
            });


            alertDialog.show();
        } catch (Exception ex) {
            // Failures while the dialog is built are only reported to Crashlytics, so the driver
            // keeps whatever values Save wrote into it.
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".ConfirmChangeCycle", ex.getMessage());
        }
    }
    //endregion

    private void HideLoadingDialog() {
        // Does nothing when no dialog has been created yet or the last one is already dismissed.
        if (this.loadingDialog != null && this.loadingDialog.isShowing())
            this.loadingDialog.dismiss();
    }

    private void Init() {
        // Runs on every onResume, so the rule sets allowed for the driver and the exemptions for
        // the driver's current rule set are reloaded each time. The lists built here hold units
        // with ids 1 and 2, start times with ids 0 and 1, and two Canada jurisdictions.
        hosClient = MySingleton.getInstance().getHosAppClient();
        ruleSets = RuleSetBL.getRuleSetsForDriver(activeDriver);
        updateExemptionsByRuleSet(activeDriver.getRuleSet());

        units = new ArrayList<>();
        units.add(new KeyValue(1, getString(R.string.miles) + "/" + getString(R.string.gallons)));
        units.add(new KeyValue(2, getString(R.string.kilometers) + "/" + getString(R.string.liters)));

        starting24hTimeItems = new ArrayList<>();
        starting24hTimeItems.add(new KeyValue(0, getString(R.string.midnight)));
        starting24hTimeItems.add(new KeyValue(1, getString(R.string.now)));

        // The order matters, because updateJurisdictionStatus shows entry 0, CANADA_SOUTH, as the
        // default for Canada rule sets.
        canadaJurisdictions = new ArrayList<>();
        canadaJurisdictions.add(new KeyValue(JurisdictionCoordinates.CANADA_SOUTH.getCode(), JurisdictionCoordinates.CANADA_SOUTH.getValue()));
        canadaJurisdictions.add(new KeyValue(JurisdictionCoordinates.CANADA_NORTH.getCode(), JurisdictionCoordinates.CANADA_NORTH.getValue()));
    }

    private void LoadingEvent() {
        // Fills the form and installs every listener. setupJurisdiction first selects the stored
        // jurisdiction, and updateJurisdictionStatus then sets the selection to CANADA_SOUTH for a
        // Canada rule set or to USA otherwise.
        tilDriverName.getEditText().setText(String.format("%s %s", activeDriver.getFirstName(), activeDriver.getLastName()));
        tilHosId.getEditText().setText(activeDriver.getHosUserName());
        // The carrier fields stay blank when no HOS client is loaded.
        tilCarrierName.getEditText().setText(hosClient == null ? "" : hosClient.getCarrierName());
        tilCarrierId.getEditText().setText(hosClient == null ? "" : hosClient.getCarrierId());
        tilHomeBase.getEditText().setText(activeDriver.getHomeBase().getHomeBaseName());
        tilTimeZone.getEditText().setText(activeDriver.TimeZoneName());

        tilLicenseNumber.getEditText().setText(activeDriver.getLicenseNumber());
        tilLicenseState.setHint(getString(Utils.isCanada(activeDriver.getRuleSet()) ? R.string.license_state_canada : R.string.license_state));
        tilLicenseState.getEditText().setText(activeDriver.getLicenseState());

        String operatingMode = "";
        // Mode 0 shows the ELD text and mode 1 the AOBRDS text; any other value leaves the field
        // empty.
        switch (activeDriver.getEldOperatingMode()) {
            case 0:
                operatingMode = getString(R.string.eld);
                break;
            case 1:
                operatingMode = getString(R.string.aobrds);
                break;
        }
        tilOperatingMode.getEditText().setText(operatingMode);

        setupRuleSets(activeDriver.getRuleSet());
        setupJurisdiction(activeDriver.getJurisdictionCode());
        updateJurisdictionStatus(activeDriver.getRuleSet());
        setupDistanceUnit(activeDriver.getDistanceUnitCode());
        setupStarting24hTime(activeDriver.getStarting24hTime());
        updateExemptionStatus(activeDriver.getExemption());

        // updateExemptionStatus checks the box before this listener is attached, so the initial
        // state does not fire it. Unchecking clears the pick. Either way isCustom is reset, so
        // custom text typed earlier is not read on Save until Custom is picked again.
        mcbExemption.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedExemption = exemptions.get(0);
                actvExemptionReason.setText(selectedExemption.getShortName(), false);
                llExemptionReason.setVisibility(View.VISIBLE);
            } else {
                selectedExemption = null;
                actvExemptionReason.setText("", false);
                llExemptionReason.setVisibility(View.INVISIBLE);
            }
            this.isCustom = false;
            checkIfExistSomeChange();
        });

        // Runs after the listener is attached, so that reselecting the stored exemption can fill
        // the reason fields.
        setupExemptionReason();

        mbSave.setOnClickListener(view -> {
            try {
                boolean isReasonValid = true;
                // The custom text is read only while isCustom is true. Otherwise exemptionReason
                // keeps the value set by the reason dropdown or by setupExemptionReason.
                if (isCustom)
                    exemptionReason = tilCustomExemptionReason.getEditText().getText().toString();

                // A blank custom reason blocks Save only while the box is checked and the driver's
                // allow-selection flag is 1. For example, "   " trims to empty and shows the
                // required error.
                if (mcbExemption.isChecked() && activeDriver.getAllowExemptionSelection() == 1) {
                    if (isCustom && exemptionReason.trim().isEmpty()) {
                        tilExemptionReason.setError(getString(R.string.field_required));
                        isReasonValid = false;
                    }
                }

                if (isReasonValid) {
                    //region Properties with old values
                    int currentDistanceUnit = activeDriver.getDistanceUnitCode();
                    int currentRuleSet = activeDriver.getRuleSet();
                    int currentStarting24hTime = activeDriver.getStarting24hTime();
                    int currentJurisdiction = activeDriver.getJurisdictionCode();
                    //endregion

                    int newRuleSet = selectedRuleSet.getRulesetId();
                    // Save compares the pick from the dropdown with the stored rule set, so
                    // reselecting the stored rule set counts as no change.
                    boolean confirmRuleSetChange = newRuleSet != currentRuleSet;
                    // Defaults to true, so any change other than one between two Canada rule sets
                    // passes this check.
                    boolean timeIsOffOrExempt = true;

                    //Changing between Canada rule sets requires enough off-duty time.
                    if (confirmRuleSetChange && Utils.isCanada(currentRuleSet) && Utils.isCanada(newRuleSet)) {
                        Event currentEvent = EventBL.GetLastActiveDutyStatusChangeWithDriver(activeDriver.getHosDriverId());
                        // The reset threshold comes from the current rule set, with null as the
                        // second argument. Without a last duty-status event, the flag stays true.
                        int hoursForReset = EventManagerUtil.getCycleResetHours(currentRuleSet, null);
                        //Without a previous event the change is allowed.
                        if (currentEvent != null) {
                            timeIsOffOrExempt = false;

                            //Off-duty hours since the last event, if that event is an off-duty status.
                            long timestamp = System.currentTimeMillis() / 1000;
                            // Worked example with a threshold of 36: offAcum 30 and a last OFF
                            // event 7 hours ago (25200 s / 3600) give 37 ≥ 36, so the change is
                            // allowed. If the last event is on duty, the added hours stay 0 and 30
                            // < 36 refuses the change.
                            double offDutyHours = 0;
                            if (EventBL.newStatusIsOffTime(currentEvent)) {
                                offDutyHours = (timestamp - currentEvent.getTimestamp()) / 3600d;
                            }

                            if (currentEvent.getOffAcum() >= hoursForReset || (currentEvent.getOffAcum() + offDutyHours) >= hoursForReset) {
                                timeIsOffOrExempt = true;
                            }
                        }
                    }

                    if (!timeIsOffOrExempt) {
                        // A refusal changes nothing on the driver and opens no confirm dialog.
                        ShowChangeCycleTimeOff();
                    } else {
                        // The copy is taken before any setter runs, so the confirm dialog's Cancel
                        // can restore every field at once.
                        driverBeforeSave = new Gson().fromJson(new Gson().toJson(activeDriver), Driver.class);
                        //region Set New Values
                        //If DistanceUnit was changed
                        if (selectedDistanceUnit.getId() != currentDistanceUnit) {
                            // The fuel unit follows the distance unit id, so id 1 pairs miles with
                            // gallons and id 2 pairs kilometers with liters, as in the units list.
                            activeDriver.setDistanceUnitCode(selectedDistanceUnit.getId());
                            activeDriver.setFuelUnitCode(selectedDistanceUnit.getId());
                        }

                        //If RuleSet was changed
                        if (confirmRuleSetChange) {
                            // The stored name is the dropdown text. Adverse conditions are reset
                            // when leaving a region's rule sets: going from a Canada to a USA rule
                            // set resets them, while a move between two USA rule sets keeps them.
                            activeDriver.setRuleSet(selectedRuleSet.getRulesetId());
                            activeDriver.setRuleSetName(this.actvRuleSet.getText().toString());

                            //Reset adverse conditions when leaving a region's rule sets.
                            if (Utils.isUSA(currentRuleSet) && !Utils.isUSA(newRuleSet) ||
                                    Utils.isCanada(currentRuleSet) && !Utils.isCanada(newRuleSet) ||
                                    Utils.isAlaska(currentRuleSet) && !Utils.isAlaska(newRuleSet) ||
                                    Utils.isMichigan(currentRuleSet) && !Utils.isMichigan(newRuleSet) ||
                                    Utils.isFlorida(currentRuleSet) && !Utils.isFlorida(newRuleSet))
                                activeDriver.setAdverseConditions(0);
                            // The rule set timestamp is in seconds and changes only when the rule
                            // set changes.
                            activeDriver.setRuleSetTimestamp(System.currentTimeMillis() / 1000);
                        }

                        //If Starting24hTime was changed
                        if (selected24HrStartTime.getId() != currentStarting24hTime)
                            activeDriver.setStarting24hTime(selected24HrStartTime.getId());

                        // Read before setExemption, so ConfirmChangeCycle receives the stored
                        // exemption as the old value.
                        int currentExemption = activeDriver.getExemption();
                        // A checked box with no picked exemption counts as UNSET_CODE, just like
                        // an unchecked one.
                        int exemptionId = mcbExemption.isChecked() && selectedExemption != null ?
                                selectedExemption.getExemptionId() : VsDriverProfileActivity.UNSET_CODE;

                        activeDriver.setExemption(exemptionId);
                        activeDriver.setReasonExemption(mcbExemption.isChecked() ? exemptionReason : "");

                        // The jurisdiction is the selected one only for a Canada rule set whose
                        // field has text, and UNSET_CODE otherwise. For example, a stored
                        // CANADA_SOUTH with a pick of CANADA_NORTH writes the NORTH code to the
                        // driver.
                        int newJurisdictionId = Utils.isCanada(newRuleSet) && !actvJurisdiction.getText().toString().isEmpty() ? selectedJurisdiction.getId() : VsDriverProfileActivity.UNSET_CODE;
                        boolean confirmJurisdictionChange = newJurisdictionId != currentJurisdiction;

                        if (confirmJurisdictionChange) {
                            activeDriver.setJurisdictionCode(newJurisdictionId);
                        }

                        // Any non-Canada target replaces that value with the USA code, both
                        // locally and on the driver, so ConfirmChangeCycle compares the old
                        // jurisdiction against USA.
                        if (!Utils.isCanada(newRuleSet)) {
                            newJurisdictionId = JurisdictionCoordinates.USA.getCode();
                            activeDriver.setJurisdictionCode(JurisdictionCoordinates.USA.getCode());
                        }

                        //endregion
                        this.ConfirmChangeCycle(currentRuleSet, newRuleSet, currentJurisdiction, newJurisdictionId, currentExemption, exemptionId);
                    }
                }

            } catch (Exception ex) {
                // Any exception in the handler shows the not-saved toast and is reported under the
                // Save button's tag.
                Toast.makeText(this, R.string.driver_profile_not_saved, Toast.LENGTH_SHORT).show();
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".mbSave.setOnClickListener", ex.getMessage());
            }
        });
    }

    private void LoadingUI() {
        // Must run before LoadingEvent, which uses these views. It repeats on every onResume,
        // against the layout set once in onCreate.
        tilDriverName = findViewById(R.id.tilDriverName);
        tilHosId = findViewById(R.id.tilHosId);
        tilCarrierName = findViewById(R.id.tilCarrierName);
        tilCarrierId = findViewById(R.id.tilCarrierId);
        tilHomeBase = findViewById(R.id.tilHomeBase);
        tilTimeZone = findViewById(R.id.tilTimeZone);
        tilLicenseNumber = findViewById(R.id.tilLicenseNumber);
        tilLicenseState = findViewById(R.id.tilLicenseState);
        actvRuleSet = findViewById(R.id.actvRuleSet);
        tilJurisdiction = findViewById(R.id.tilJurisdiction);
        actvJurisdiction = findViewById(R.id.actvJurisdiction);
        actvDistanceUnit = findViewById(R.id.actvDistanceUnit);
        tilOperatingMode = findViewById(R.id.tilOperatingMode);
        actv24HrStartTime = findViewById(R.id.actv24HrStartTime);
        mcbExemption = findViewById(R.id.mcbExemption);
        llExemptionReason = findViewById(R.id.llExemptionReason);
        tilExemptionReason = findViewById(R.id.tilExemptionReason);
        actvExemptionReason = findViewById(R.id.actvExemptionReason);
        tilCustomExemptionReason = findViewById(R.id.tilCustomExemptionReason);

        mbSave = findViewById(R.id.mbSave);
    }

    private void ShowChangeCycleTimeOff() {
        // Tells the driver that the Canada cycle change was refused. OK sets selectedRuleSet and
        // the dropdown text back to the driver's stored rule set. If no loaded rule set matches,
        // selectedRuleSet keeps the refused pick.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(VsDriverProfileActivity.this, R.style.CustomAlertDialog);
            builder.setTitle(getString(R.string.alert));
            builder.setMessage(getString(R.string.text_change_cycle_error));
            builder.setCancelable(false);

            DialogInterface.OnClickListener onClickOK = (dialog, id) -> {
                // The refused rule set gives way to the driver's own.
                for (RuleSet ruleSet : ruleSets)
                    if (ruleSet.getRulesetId() == activeDriver.getRuleSet()) selectedRuleSet = ruleSet;
                this.actvRuleSet.setText(selectedRuleSet.getRulesetName(), false);
                dialog.dismiss();
            };

            builder.setPositiveButton(getString(R.string.ok), onClickOK);
            builder.show();
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".ShowChangeCycleTimeOff", ex.getMessage());
        }
    }

    private void ShowDeviceValidation() {
        // Shown when a Canada rule set is picked but the connected device type may not use Canada.
        // Cancel finds the driver's rule set among the adapter items and selects it again. Scan
        // devices opens VsDevicesListActivity with origin "principal" and finishes this screen.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(VsDriverProfileActivity.this, R.style.CustomAlertDialog);
            builder.setTitle(getString(R.string.alert));
            builder.setMessage(Html.fromHtml(getString(R.string.text_not_device_for_canada)));
            builder.setCancelable(false);

            DialogInterface.OnClickListener onClickOK = (dialog, id) -> {
                dialog.dismiss();

                // Set Old Option Rule Set.
                for (int i = 0; i < this.actvRuleSet.getAdapter().getCount(); i++) {
                    int value = ((RuleSet) this.actvRuleSet.getAdapter().getItem(i)).getRulesetId();

                    if (value == activeDriver.getRuleSet()) {
                        selectedRuleSet = (RuleSet) this.actvRuleSet.getAdapter().getItem(i);
                        this.actvRuleSet.setText(selectedRuleSet.getRulesetName(), false);
                        break;
                    }
                }
            };

            DialogInterface.OnClickListener onClickScan = (dialog, id) -> {
                dialog.dismiss();

                Intent intent = new Intent(this, VsDevicesListActivity.class);
                intent.putExtra("origin", "principal");
                startActivity(intent);
                finish();
                // The transition is set right after finish so that it applies to leaving this
                // screen.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            };

            builder.setNegativeButton(getString(R.string.cancel), onClickOK);
            builder.setPositiveButton(getString(R.string.scan_devices), onClickScan);
            builder.show();
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".ShowDeviceValidation", ex.getMessage());
        }
    }

    private void ShowLoadingDialog(String message) {
        // Each call creates a new non-cancelable dialog with the given message and stores it in
        // loadingDialog, which HideLoadingDialog dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_vs_loading, null);

        builder.setView(view)
                .setCancelable(false);

        MaterialTextView mtvMessage = view.findViewById(R.id.mtvMessage);
        mtvMessage.setText(message);

        this.loadingDialog = builder.create();
        this.loadingDialog.show();
    }

    private void checkIfExistSomeChange() {
        // Any difference enables Save and gives it the save color; otherwise it is disabled and
        // grey. For example, a unit id of 2 against a stored code of 1 enables it. A null
        // selection never counts, except for the exemption, where null means none and differs when
        // the driver has one.
        boolean status = false;

        if ((this.selectedRuleSet != null && this.selectedRuleSet.getRulesetId() != activeDriver.getRuleSet()) ||
                (this.selectedDistanceUnit != null && this.selectedDistanceUnit.getId() != activeDriver.getDistanceUnitCode()) ||
                (this.selected24HrStartTime != null && this.selected24HrStartTime.getId() != activeDriver.getStarting24hTime()) ||
                (this.selectedJurisdiction != null && this.selectedJurisdiction.getId() != activeDriver.getJurisdictionCode()) ||
                (this.selectedExemption == null ? activeDriver.getExemption() != UNSET_CODE : this.selectedExemption.getExemptionId() != activeDriver.getExemption()) ||
                (this.exemptionReason != null && !this.exemptionReason.equals(activeDriver.getReasonExemption()))) {
            mbSave.setTextColor(ContextCompat.getColor(this, R.color.saveTextColor));
            status = true;
        } else {
            mbSave.setTextColor(ContextCompat.getColor(this, R.color.statusDisabledTextColor));
            status = false;
        }

        mbSave.setEnabled(status);
    }

    private void checkIsSelectTheCurrentRuleSet() {
        // Called when the stored rule set is picked again. setChecked may fire the checkbox
        // listener, which picks entry 0; setupExemptionReason then selects the stored exemption
        // again if it is in the list.
        updateExemptionStatus(activeDriver.getExemption());
        setupExemptionReason();
    }

    @Override
    public void CancelLocationSelected() {
        // Hides the loading dialog shown before the geolocation picker was opened.
        CloseGeolocationDialog();
    }

    public void CloseGeolocationDialog() {
        HideLoadingDialog();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager.setLocale before the activity uses it, so
        // resources and getString resolve against that context.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    private ArrayAdapter<Exemption> setReasonsAdapter() {
        // Rows have two lines. Every entry but the last shows its short name in bold on the first
        // line and its description on the second. The last entry shows only its short name, on the
        // second line. For example, with 4 exemptions, positions 0 to 2 are full rows and position
        // 3 is the single-text row.
        return new ArrayAdapter<Exemption>(this, android.R.layout.simple_list_item_2, android.R.id.text1, exemptions) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                String textTwo;

                if (position < exemptions.size() - 1) {
                    text1.setTextColor(ContextCompat.getColor(VsDriverProfileActivity.this, R.color.textColor));
                    text1.setTypeface(Typeface.DEFAULT_BOLD);
                    text1.setText(exemptions.get(position).getShortName());
                    textTwo = exemptions.get(position).getDescription();
                } else {
                    text1.setText("");
                    textTwo = exemptions.get(position).getShortName();
                }
                text2.setText(textTwo);
                return view;
            }
        };
    }

    private void setupDistanceUnit(int distanceUnitCode) {
        // Shows the unit whose id matches the driver's code. Without a match the field stays blank
        // and selectedDistanceUnit keeps its earlier value.
        this.actvDistanceUnit.setAdapter(new ArrayAdapter<KeyValue>(this, android.R.layout.simple_spinner_dropdown_item, units));

        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).getId() == distanceUnitCode) {
                selectedDistanceUnit = units.get(i);
                actvDistanceUnit.setText(selectedDistanceUnit.getValue(), false);
                break;
            }
        }

        this.actvDistanceUnit.setOnItemClickListener((parent, view, position, id) -> {
            selectedDistanceUnit = (KeyValue) this.actvDistanceUnit.getAdapter().getItem(position);
            checkIfExistSomeChange();
        });
    }

    private void setupExemptionReason() {
        // Rebuilds the adapter over the current list. When the driver's stored exemption id is in
        // that list, it is selected and the stored reason and custom flag are loaded. When the id
        // is absent, the selection fields keep their earlier values.
        this.actvExemptionReason.setAdapter(setReasonsAdapter());

        for (int i = 0; i < exemptions.size(); i++) {
            if (exemptions.get(i).getExemptionId() == activeDriver.getExemption()) {
                selectedExemption = exemptions.get(i);
                this.isCustom = activeDriver.getExemption() == ExemptionType.CUSTOM_REASON_EXEMPTION.getExemptionId();
                this.exemptionReason = activeDriver.getReasonExemption().length() == 0 ? "" : activeDriver.getReasonExemption();

                updateExemptionReason(i, this.exemptionReason, this.isCustom);
                break;
            }
        }

        this.actvExemptionReason.setOnItemClickListener((parent, view, position, id) -> {
            selectedExemption = (Exemption) parent.getItemAtPosition(position);

            //Selecting the 'Custom' reason shows the edit field with the driver's current reason;
            //any other reason uses its short name.
            isCustom = selectedExemption.getExemptionId() == ExemptionType.CUSTOM_REASON_EXEMPTION.getExemptionId();

            // The save check reads isCustom. For the custom reason an empty stored reason stays ""
            // and a non-empty one is kept. Any other reason takes its short name.
            exemptionReason = isCustom ?
                    activeDriver.getReasonExemption().length() == 0 ? "" : activeDriver.getReasonExemption() :
                    selectedExemption.getShortName();

            // The dropdown text, the custom field and the Save state are refreshed after each
            // pick.
            updateExemptionReason(position, exemptionReason, isCustom);
            checkIfExistSomeChange();
        });
    }

    private void setupJurisdiction(int jurisdictionCode) {
        // The dropdown offers only the two Canada jurisdictions. For a non-Canada rule set the
        // selection becomes USA and the field is hidden, which replaces any match found in the
        // loop.
        this.actvJurisdiction.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, canadaJurisdictions));

        for (int i = 0; i < canadaJurisdictions.size(); i++) {
            if (canadaJurisdictions.get(i).getId() == jurisdictionCode) {
                selectedJurisdiction = canadaJurisdictions.get(i);
                this.actvJurisdiction.setText(selectedJurisdiction.getValue(), false);
                break;
            }
        }

        this.actvJurisdiction.setOnItemClickListener((parent, view, position, id) -> {
            selectedJurisdiction = (KeyValue) this.actvJurisdiction.getAdapter().getItem(position);
            checkIfExistSomeChange();
        });

        if (!Utils.isCanada(activeDriver.getRuleSet())) {
            selectedJurisdiction = new KeyValue(JurisdictionCoordinates.USA.getCode(), JurisdictionCoordinates.USA.getValue());
            tilJurisdiction.setVisibility(View.GONE);
        }
    }

    private void setupRuleSets(int ruleSet) {
        // Selects the driver's stored rule set. Its listener may stop early for a device check or
        // for a reselected stored rule set; otherwise it updates the jurisdiction and exemption
        // state and Save.
        this.actvRuleSet.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ruleSets));

        for (int i = 0; i < ruleSets.size(); i++) {
            if (ruleSets.get(i).getRulesetId() == ruleSet) {
                selectedRuleSet = ruleSets.get(i);
                actvRuleSet.setText(selectedRuleSet.getRulesetName(), false);
                break;
            }
        }

        this.actvRuleSet.setOnItemClickListener((parent, view, position, id) -> {
            selectedRuleSet = (RuleSet) this.actvRuleSet.getAdapter().getItem(position);

            //Validate if allow to use Canada rule sets.
            Core.BTDeviceType deviceType;
            // The device check runs only when a Bluetooth device is known, so with no device any
            // Canada rule set passes. On refusal the listener returns before any jurisdiction or
            // exemption update, and the dialog restores the old pick.
            BluetoothDevice device = BluetoothConnectionManager.getInstance().getDevice();

            if (device != null) {
                deviceType = ConnectionManager.getInstance().getDeviceType(device.getName());

                if (Utils.isAllowToUseCanada() && Utils.isCanada(selectedRuleSet.getRulesetId()) && !Utils.isDeviceAllowToUseCanada(deviceType)) {
                    ShowDeviceValidation();
                    return;
                }
            }

            // Resets the jurisdiction for the picked rule set, to CANADA_SOUTH or USA, before the
            // exemption handling.
            updateJurisdictionStatus(selectedRuleSet.getRulesetId());

            //Reselecting the driver's rule set restores the driver's exemption.
            if (selectedRuleSet.getRulesetId() == activeDriver.getRuleSet()) {
                checkIsSelectTheCurrentRuleSet();
                return;
            } else {
                // Entering or leaving an Ontario Canada rule set while the driver has an exemption
                // asks whether to drop it. The dialog does not block, so the lines below run
                // before the driver answers.
                if (activeDriver.getExemption() >= 1 && (Utils.isOntarioCanada(activeDriver.getRuleSet()) || Utils.isOntarioCanada(selectedRuleSet.getRulesetId()))) {
                    showRemoveExemptionConfirmation(selectedRuleSet.getRulesetId());
                }
            }

            // With the box checked the adapter is rebuilt over the current list. The list itself
            // is reloaded for the new rule set only by the removal dialog's Continue.
            if (mcbExemption.isChecked()) {
                setupExemptionReason();
            }
            checkIfExistSomeChange();
        });
    }

    private void setupStarting24hTime(int starting24HTime) {
        // Same matching as the distance unit: the start time is chosen by id, with 0 and 1 as the
        // list ids.
        this.actv24HrStartTime.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, starting24hTimeItems));

        for (int i = 0; i < starting24hTimeItems.size(); i++) {
            if (starting24hTimeItems.get(i).getId() == starting24HTime) {
                selected24HrStartTime = starting24hTimeItems.get(i);
                this.actv24HrStartTime.setText(selected24HrStartTime.getValue(), false);
                break;
            }
        }

        this.actv24HrStartTime.setOnItemClickListener((parent, view, position, id) -> {
            selected24HrStartTime = (KeyValue) this.actv24HrStartTime.getAdapter().getItem(position);
            checkIfExistSomeChange();
        });
    }

    private void showRemoveExemptionConfirmation(int ruleSetAvailable) {
        try {
            // The message quotes the driver's stored reason. Continue unchecks the box, which
            // fires the checkbox listener if the box was checked. It then loads the exemptions for
            // the picked rule set and resets the reason fields.
            String message = getString(R.string.text_remove_exemption_alert) + "\n" +
                    getString(R.string.text_remove_exemption) + " " + "\"" + activeDriver.getReasonExemption() + "\", "
                    + getString(R.string.text_alert_exemption);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert)).setMessage(message).setCancelable(false);

            DialogInterface.OnClickListener onPositiveButtonClick = (dialog, which) -> {
                dialog.dismiss();
                mcbExemption.setChecked(false);
                updateExemptionsByRuleSet(ruleSetAvailable);
                setupExemptionReason();
                // Shows entry 0 of the new list as the dropdown text, with an empty and hidden
                // custom reason.
                updateExemptionReason(0, "", false);
            };

            DialogInterface.OnClickListener onNegativeButtonClick = (dialog, which) -> {
                dialog.dismiss();
                try {
                    // Cancel puts back the driver's stored rule set and its jurisdiction state.
                    RuleSet oldRuleSet = RuleSetBL.getRuleSetName(activeDriver.getRuleSet());
                    // If no rule set is found for the stored id, the pick made by the driver stays
                    // selected.
                    if (oldRuleSet != null) {
                        selectedRuleSet = oldRuleSet;
                        actvRuleSet.setText(oldRuleSet.getRulesetName(), false);
                        updateJurisdictionStatus(oldRuleSet.getRulesetId());
                    }
                } catch (Exception ex) {
                    Utils.SendErrorToFirebaseCrashlytics(TAG + ".spRuleSet.post: ", ex.getMessage());
                }
            };

            builder.setNegativeButton(getString(R.string.cancel), onNegativeButtonClick)
                    .setPositiveButton(getString(R.string.text_continue), onPositiveButtonClick).show();

        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics(TAG + ".showRemoveExemptionConfirmation: ", ex.getMessage());
        }
    }

    private void updateExemptionReason(int position, String reason, boolean isEditable) {
        // position indexes the current exemptions list. The custom field holds the reason and is
        // visible only when it is editable.
        actvExemptionReason.setText(exemptions.get(position).getShortName(), false);
        tilCustomExemptionReason.getEditText().setText(reason);
        tilCustomExemptionReason.setVisibility(isEditable ? View.VISIBLE : View.GONE);
    }

    private void updateExemptionStatus(int exemptionCode) {
        // Any code of 1 or more counts as exempt. The box is checked and the stored reason is
        // shown, or the "none" remark when the reason is empty. Both controls are enabled only
        // when the driver's allow-selection flag is 1, so a flag of 0 shows the state without
        // letting it change.
        if (exemptionCode >= 1) {
            String reasonExemption = activeDriver.getReasonExemption().length() > 0 ? activeDriver.getReasonExemption() : getString(R.string.text_remark_none);
            mcbExemption.setChecked(true);
            tilExemptionReason.getEditText().setText(reasonExemption);
            llExemptionReason.setVisibility(View.VISIBLE);
        } else {
            mcbExemption.setChecked(false);
            tilExemptionReason.getEditText().setText("");
            llExemptionReason.setVisibility(View.INVISIBLE);
        }

        if (activeDriver.getAllowExemptionSelection() == 1) {
            mcbExemption.setEnabled(true);
            tilExemptionReason.setEnabled(true);
        } else {
            mcbExemption.setEnabled(false);
            tilExemptionReason.setEnabled(false);
        }
    }

    private void updateExemptionsByRuleSet(int rulesetId) {
        // Replaces the list reference. setupExemptionReason must then rebuild the adapter so that
        // the dropdown shows the new entries.
        exemptions = ExemptionBL.getExemptionList(this, rulesetId);
    }

    private void updateJurisdictionStatus(int ruleSetId) {
        // For a non-Canada rule set, the selection becomes USA and the field is hidden. For a
        // Canada rule set, the selection resets to CANADA_SOUTH, the field is shown, and it is
        // disabled for Alberta and Ontario, so those rule sets keep South.
        if (!Utils.isCanada(ruleSetId)) {
            selectedJurisdiction = new KeyValue(JurisdictionCoordinates.USA.getCode(), JurisdictionCoordinates.USA.getValue());
            tilJurisdiction.setVisibility(View.GONE);
            return;
        }

        selectedJurisdiction = new KeyValue(JurisdictionCoordinates.CANADA_SOUTH.getCode(), JurisdictionCoordinates.CANADA_SOUTH.getValue());
        actvJurisdiction.setText(canadaJurisdictions.get(0).getValue(), false);
        if (Utils.isAlberta(ruleSetId) || Utils.isOntarioCanada(ruleSetId)) {
            tilJurisdiction.setEnabled(false);
        } else {
            tilJurisdiction.setEnabled(true);
        }
        tilJurisdiction.setVisibility(View.VISIBLE);
    }

    @Override
    public void OnLocationSelected(GeoLocation geoLocation) {
        // Hides the loading dialog and, once a confirm dialog has been built, writes the
        // description of the picked location into its field.
        CloseGeolocationDialog();

        if (geoLocation != null && tilLocation != null) {
            tilLocation.getEditText().setText(geoLocation.GetDescription());
        }
    }

    //region AdjusterTask
    @Override
    public void onAdjustedTask() {
        // Called by the adjuster task when it finishes; it only hides the loading dialog if that
        // dialog is still showing.
        HideLoadingDialog();
    }
    //endregion

    //region Lifecycle Methods
    @Override
    public void onBackPressed() {
        // After the default back handling, a screen opened with the jurisdiction or rule set
        // notification action starts VsMainActivity. finish and the slide-back transition run in
        // every case.
        super.onBackPressed();

        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals("ACTION_JURISDICTION_NOTIFICATION") ||
                    getIntent().getAction().equals("ACTION_RULE_SET_NOTIFICATION"))
                startActivity(new Intent(this, VsMainActivity.class));
        }

        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets only the layout, the up arrow and the title. Data and listeners are bound in
        // onResume, so they are rebuilt each time this screen returns to the foreground.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vs_driver_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.driver_profile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow goes through onBackPressed, so launches from a notification also go on to
        // VsMainActivity.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.task != null) {
            // Detaching the listener keeps a late onAdjustedTask from reaching this activity after
            // it is paused. The task the confirmed changes started runs on once the screen leaves.
            this.task.setListener(null);
            if (!isFinishing())
                this.task.cancel();
        }
    }

    @Override
    public void onResume() {
        // The driver is read again on each resume. Without one, the user is sent to LoginActivity
        // in a cleared task and nothing is loaded. With one, the setup steps rebuild lists, views
        // and listeners from the driver, which replaces any picks that were not saved.
        super.onResume();

        this.activeDriver = MySingleton.getInstance().getActiveDriver();
        if (this.activeDriver == null) {
            final Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return;
        }
        Init();
        LoadingUI();
        LoadingEvent();
    }
    //endregion

    public void openGeoLocationActivityForResult() {
        // Launches VsGeolocationActivity through the launcher registered when the activity was
        // constructed. The loading dialog shown by the caller is hidden right after the launch,
        // and the result handler fills tilLocation.
        Intent intent = new Intent(VsDriverProfileActivity.this, VsGeolocationActivity.class);
        GeoLocationActivityResultLauncher.launch(intent);
        HideLoadingDialog();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
}
