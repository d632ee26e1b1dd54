/*
 * Lets the user pick a Bluetooth vehicle device, connect to it and move on to DiagnosticActivity,
 * or leave without one after a warning that no odometer will be read. onCreate reads the launch
 * extras, binds the views, shows the device the shared BluetoothConnectionManager currently holds
 * and wires the handlers. The scan button and the pull-to-refresh gesture share one path: it
 * checks Bluetooth and GPS, drops the current connection and resets the ECM state, clears the list
 * and starts discovery. Discovery results arrive through the IBluetoothListener callbacks, which
 * are registered only between onStart and onStop and fill the devices list and the adapter
 * together. A tapped row passes through onClick, which enforces the asset's ECM address when a
 * forced ECM link connection is configured, and then through onDeviceClicked, which reports,
 * resets, connects and navigates.
 */
package helios.hos.ui.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apollo.hos.DiagnosticActivity;
import apollo.hos.LoginActivity;
import apollo.hos.R;

import bussinessLogic.AssetBL;
import bussinessLogic.ECMLinkUpgradeBL;
import bussinessLogic.EldBL;
import bussinessLogic.MovementSnapshotBL;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import ecm.connection.BluetoothConnectionManager;
import ecm.connection.ConnectionManager;
import ecm.connection.IBluetoothListener;
import ecm.data.ECMDataManager;

import helios.hos.adapters.VsDevicesListAdapter;

import java.util.ArrayList;
import java.util.List;

import modelClasses.Asset;
import modelClasses.Driver;
import modelClasses.HosClient;
import modelClasses.VehicleProfile;

import services.BluetoothService;

import utils.Core;
import utils.LocaleManager;
import utils.MySingleton;
import utils.Utils;

/**
 * The adapter receives this activity as its listener, and onClick maps the tapped row view back to
 * an adapter position, so each row tap lands here.
 */
public class VsDevicesListActivity extends AppCompatActivity implements IBluetoothListener, View.OnClickListener {
    public static final int DEFAULT_CODE = 0;
    private static final String TAG = VsDevicesListActivity.class.getSimpleName();
    /**
     * Mirrors every device added to the adapter and is checked with contains to drop repeat
     * discovery results; BluetoothDevice equality compares hardware addresses, so one device is
     * listed once per scan.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private AppCompatImageView acivDevice;
    private VsDevicesListAdapter adapter;
    /**
     * Read from the "login" extra and forwarded unchanged to whichever screen opens next.
     */
    private boolean isFromLogin;
    /**
     * Stays true once set, so the permission dialog is shown at most once for this activity
     * instance even though onResume checks permissions each time.
     */
    private boolean permissionsRequested;
    private LinearLayoutCompat llDeviceSelected;
    private MaterialButton mbContinue;
    private MaterialButton mbScan;
    private MaterialTextView mtAddress;
    private MaterialTextView mtName;
    private MaterialTextView mtvStatus;
    /**
     * Chooses the back destination in onBackPressed; it is "vehicle_profile" when extras exist
     * without the key, and stays null when the activity starts with no extras.
     */
    private String origin;
    private RecyclerView rvDevices;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires; on RESULT_OK it clicks the scan button so the scan repeats all its
     * checks with Bluetooth now on.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    ActivityResultLauncher<Intent> BluetoothActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
        if ((result.getResultCode() == RESULT_OK)) {
            mbScan.performClick();
        }
    });

    ActivityResultLauncher<Intent> LocationActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
        // The location settings screen always answers RESULT_CANCELED, so the GPS state decides.
        if (Utils.IsGPSProviderEnabled()) {
            // Going through the scan button re-runs the Bluetooth check as well as the GPS check
            // before discovery starts.
            mbScan.performClick();
        }
    });

    /**
     * Posted to the UI thread because it is called from the discovery-finished callback; it undoes
     * what onDiscoveryStarted does to the spinner and the scan button.
     */
    private void FinishDiscovery() {
        runOnUiThread(() -> {
            swipeRefreshLayout.setRefreshing(false);
            mbScan.setTextColor(ContextCompat.getColor(VsDevicesListActivity.this, R.color.scanTextColor));
            mbScan.setEnabled(true);
        });
    }

    /**
     * Must run after LoadingUI, since every listener here is attached to views that LoadingUI
     * binds.
     */
    private void LoadingEvents() {
        mbScan.setOnClickListener(view -> {
            // Bluetooth is checked before GPS; each early return first stops the refresh spinner
            // so a pull gesture does not leave it spinning when no scan starts.
            if (!BluetoothConnectionManager.getInstance().isAdapterEnabled()) {
                swipeRefreshLayout.setRefreshing(false);
                openBluetoothActivityForResult();
                return;
            } else if (!Utils.IsGPSProviderEnabled()) {
                swipeRefreshLayout.setRefreshing(false);
                showAlertGPSProviderDisabled();
                return;
            }

            // A pull gesture has already turned the spinner on, so it is only switched on here for
            // button clicks.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }

            startToScanDevices();
        });
        mbContinue.setOnClickListener(view -> {
            // Without a connected device the user must confirm continuing without odometer data;
            // Cancel keeps them on this screen.
            if (!BluetoothConnectionManager.getInstance().isDeviceConnected()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VsDevicesListActivity.this, R.style.CustomAlertDialog);
                builder.setCancelable(false)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.continue_without_odometer))
                        .setNegativeButton(getString(R.string.cancel), (di, i) -> di.dismiss())
                        .setPositiveButton(getString(R.string.ok), (di, i) -> {
                            di.dismiss();
                            goToNextActivity();
                        });
                builder.create().show();
            } else
                goToNextActivity();
        });
        // The pull gesture reuses the scan button handler, so both entry points run the same
        // checks.
        swipeRefreshLayout.setOnRefreshListener(() -> mbScan.performClick());
    }

    /**
     * Looks the views up inside llDeviceSelected, so LoadingUI must have run first.
     */
    private void LoadingSelectedDeviceUI() {
        mtName = llDeviceSelected.findViewById(R.id.mtvName);
        mtAddress = llDeviceSelected.findViewById(R.id.mtvAddress);
        acivDevice = llDeviceSelected.findViewById(R.id.acivDevice);
        mtvStatus = llDeviceSelected.findViewById(R.id.mtvStatus);
    }

    private void LoadingUI() {
        llDeviceSelected = findViewById(R.id.llDeviceSelected);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mbScan = findViewById(R.id.mbScan);
        mbContinue = findViewById(R.id.mbContinue);
        rvDevices = findViewById(R.id.rvDevices);
    }

    /**
     * Returns false while a permission is missing; the answer is not handled here. The permission
     * dialog pauses the activity, so onResume repeats this check afterwards, but the request is
     * issued once per screen, so a denial does not bring it back on every resume. Below Android 12
     * nothing is requested and the result is true.
     */
    private boolean checkAndRequestPermissions() {
        // Check which permissions is granted
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listPermissionsNeeded.add(permission.BLUETOOTH_CONNECT);
        }
        if (ContextCompat.checkSelfPermission(this, permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listPermissionsNeeded.add(permission.BLUETOOTH_SCAN);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // Request for missing permissions
            if (!permissionsRequested)
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            // Set even when the request call was skipped, so later calls just report false without
            // asking again.
            permissionsRequested = true;
            return false;
        }
        return true;
    }

    /**
     * Discovery is cancelled before leaving, and finish removes this screen so back navigation
     * from DiagnosticActivity does not return to the list.
     */
    private void goToNextActivity() {
        BluetoothConnectionManager.getInstance().cancelDiscovery();
        Intent intent = new Intent(this, DiagnosticActivity.class);
        intent.putExtra("origin", "devices_list");
        intent.putExtra("login", isFromLogin);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * The adapter starts empty; onDeviceFound fills it during discovery and startToScanDevices
     * clears it.
     */
    private void initDevicesList() {
        //Obtain Main adaptaer
        adapter = new VsDevicesListAdapter(new ArrayList<>());
        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        rvDevices.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Shows the device the connection manager currently holds, or hides the panel when it holds
     * none.
     */
    private void initSelectedDevice() {
        BluetoothDevice selected_device = BluetoothConnectionManager.getInstance().getDevice();

        if (selected_device == null) {
            llDeviceSelected.setVisibility(View.GONE);
            return;
        } else {
            llDeviceSelected.setVisibility(View.VISIBLE);
        }

        // A null or empty name falls back to the R.string.eld label.
        String device_name = (selected_device.getName() != null && selected_device.getName().length() > 0) ? selected_device.getName() : getString(R.string.eld);

        mtName.setText(device_name);
        mtAddress.setText(selected_device.getAddress());
        setDeviceStatus(selected_device);

        Core.BTDeviceType deviceType = ConnectionManager.getInstance().getDeviceType(selected_device.getName());
        acivDevice.setImageResource(Utils.getDeviceImageFromDevice(deviceType));
    }

    /**
     * Without extras, origin stays null and isFromLogin stays false.
     */
    private void initUI() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            origin = bundle.getString("origin", "vehicle_profile");
            isFromLogin = bundle.getBoolean("login", false);
        }
    }

    /**
     * Bluetooth and GPS are checked again because either may have been turned off since the scan;
     * an unnamed device or one whose type resolves to UNKNOWN is ignored without feedback.
     */
    private void onDeviceClicked(final int position, final View view) {
        //Enabled de BluetoothAdapter
        if (!BluetoothConnectionManager.getInstance().isAdapterEnabled()) {
            openBluetoothActivityForResult();
            return;
        } else if (!Utils.IsGPSProviderEnabled()) {
            showAlertGPSProviderDisabled();
            return;
        }

        BluetoothDevice device = adapter.getItem(position);
        if (device != null && device.getName() != null && device.getName().length() != 0) {
            Core.BTDeviceType deviceType = ConnectionManager.getInstance().getDeviceType(device.getName());
            if (deviceType == Core.BTDeviceType.UNKNOWN) {
                return;
            }
            // The connection is reported before the pairing check, so it is sent even when an
            // unpaired ATBS device stops the flow below.
            postBluetoothData(device.getAddress(), deviceType);

            //Validate if the ATBS device is paired
            if (deviceType == Core.BTDeviceType.ATBS && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                showAlertBluetoothATBSNotPaired();
                return;
            }

            // Clears ECM values and the last odometer so readings from a previous device do not
            // carry over to the new connection.
            BluetoothService.ResetECMVariables();
            ECMDataManager.getInstance().resetLastOdometer();

            // Discovery is cancelled before connecting, because an ongoing Bluetooth scan slows
            // down new connections.
            BluetoothConnectionManager.getInstance().cancelDiscovery();
            ConnectionManager.getInstance().connectDevice(device);

            MovementSnapshotBL.resetECMProcess(MySingleton.getInstance().getMovementProcess());

            startActivity(new Intent(VsDevicesListActivity.this, DiagnosticActivity.class)
                    .putExtra("origin", "devices_list")
                    .putExtra("login", isFromLogin)
            );
            finish();
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

    /**
     * The text follows the manager's global connection state, not the state of the passed device,
     * which is only checked for null.
     */
    @SuppressLint("ResourceAsColor")
    private void setDeviceStatus(final BluetoothDevice device) {
        if (device != null) {
            if (BluetoothConnectionManager.getInstance().isDeviceConnected()) {
                mtvStatus.setText(getString(R.string.text_device_connected));
                mtvStatus.setTextColor(ContextCompat.getColor(VsDevicesListActivity.this, R.color.colorPrimary));
            } else {
                mtvStatus.setText(getString(R.string.text_device_disconnected));
                mtvStatus.setTextColor(Color.RED);
            }
        }
    }

    /**
     * The dialog cannot be cancelled; its only button opens the system Bluetooth settings so the
     * user can pair the device.
     */
    private void showAlertBluetoothATBSNotPaired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        builder.setCancelable(false)
                .setTitle(getString(R.string.action_required))
                .setMessage(getString(R.string.bt_pair_requiered))
                .setPositiveButton(getString(R.string.ok), (di, i) -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));

        builder.create().show();
    }

    private void showAlertForceECMLinkConnectionIncorrectSelection(Asset asset) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VsDevicesListActivity.this);
        builder.setTitle(getString(R.string.alert));
        builder.setCancelable(false);
        // The message names the ECM address the asset expects, so the user can find the right
        // device in the list.
        String message = getString(R.string.force_ecm_link_connection_incorrect_selection, asset.getEcmAddress());
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    /**
     * Accept opens the location settings through LocationActivityResultLauncher, whose callback
     * retries the scan once GPS is on.
     */
    private void showAlertGPSProviderDisabled() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VsDevicesListActivity.this);
        builder.setCancelable(false)
                .setTitle(getString(R.string.action_required))
                .setMessage(getString(R.string.enable_gps_provider))
                .setPositiveButton(getString(R.string.accept), (di, i) -> openLocationActivityForResult());

        builder.create().show();
    }

    /**
     * Disconnects the current device, passing the inverse of EldBL.forceECMLinkConnection(),
     * resets the saved "ECM_CONNECTION_REPORTED" flag to "0" and the ECM state, then hides the
     * selected-device panel because that connection has just been dropped.
     */
    private void startToScanDevices() {
        ECMLinkUpgradeBL.CleanECMLinkUpgrade();
        BluetoothConnectionManager.getInstance().disconnectDevice(!EldBL.forceECMLinkConnection());
        Utils.SaveKey("ECM_CONNECTION_REPORTED", "0");
        BluetoothService.ResetECMVariables();
        ECMDataManager.getInstance().resetLastOdometer();

        if (devices != null) {
            devices.clear();
        }
        adapter.clearDevices();
        llDeviceSelected.setVisibility(View.GONE);
        // Discovery is started only when not already running; a scan already in progress keeps
        // running and fills the list that was just cleared.
        if (!BluetoothConnectionManager.getInstance().isDiscovering()) {
            BluetoothConnectionManager.getInstance().startDiscovery();
        }
    }

    /**
     * Wraps the base context with the LocaleManager locale before any resources load, so strings
     * resolve in the app's language.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onAdapterStateChanged(final int state) {
        switch (state) {
            // STATE_OFF falls through into STATE_TURNING_OFF, so both close the GATT connection;
            // every other state is ignored.
            case BluetoothAdapter.STATE_OFF:
                //Break the bluetooth connection
            case BluetoothAdapter.STATE_TURNING_OFF:
                BluetoothConnectionManager.closeGattBluetooth();
                break;
        }
    }

    /**
     * Leaving always needs confirmation; the choice of next screen depends on origin and on
     * whether a driver is active.
     */
    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setCancelable(false)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.continue_without_odometer))
                    .setNegativeButton(getString(R.string.cancel), (di, i) -> di.dismiss())
                    .setPositiveButton(getString(R.string.ok), (di, i) -> {
                        di.dismiss();
                        BluetoothConnectionManager.getInstance().cancelDiscovery();
                        FinishDiscovery();

                        Intent intent;
                        // The order matters: "principal" goes to the main screen even with no
                        // active driver; otherwise no driver means login. With a driver,
                        // "vehicle_profile" goes back to the profile, and any other value, or
                        // null, only closes the dialog.
                        if ("principal".equals(origin)) {
                            intent = new Intent(this, VsMainActivity.class);
                        } else if (MySingleton.getInstance().getActiveDriver() == null) {
                            intent = new Intent(this, LoginActivity.class);
                        } else if ("vehicle_profile".equals(origin)) {
                            intent = new Intent(this, VsVehicleProfileActivity.class);
                        } else {
                            return;
                        }
                        intent.putExtra("origin", "devices_list");
                        intent.putExtra("login", isFromLogin);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    });
            builder.create().show();
        } catch (Exception e) {
            Log.e(TAG, ".onBackPressed: " + e.getMessage(), e);
        }
    }

    /**
     * With a forced ECM link connection, only the device whose address equals the asset's ECM
     * address may be chosen. For example, expected "A" and tapped "B" shows the mismatch alert. A
     * missing asset, a blank address or an out-of-range position ignores the tap.
     */
    @Override
    public void onClick(View v) {
        boolean is_force_ecm_link_connection = MySingleton.getInstance().getEld().getForceECMLinkConnection() == 1;
        VehicleProfile vehicleProfile = MySingleton.getInstance().getVehicleProfile();
        // Gives -1 when the view is not an attached child of the list, which the range checks
        // below reject.
        int position = rvDevices.getChildAdapterPosition(v);

        if (!is_force_ecm_link_connection) {
            if (position >= 0 && position < adapter.getItemCount()) {
                onDeviceClicked(position, v);
            }
            return;
        }

        Asset asset = AssetBL.GetAssetsById(vehicleProfile.getHosAssetId());
        if (asset == null || asset.getEcmAddress() == null || asset.getEcmAddress().isEmpty()) {
            return;
        }

        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }

        BluetoothDevice device = adapter.getItem(position);
        if (device == null || device.getAddress() == null || device.getAddress().isEmpty()) {
            return;
        }

        if (!asset.getEcmAddress().equals(device.getAddress())) {

            showAlertForceECMLinkConnectionIncorrectSelection(asset);
            return;
        }

        onDeviceClicked(position, v);
    }

    /**
     * The order matters: extras first, then the views, then the selected-device panel that needs
     * those views, then the adapter, and last the handlers, which use both the buttons and the
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vs_device_list);
        setTitle(R.string.select_device);

        initUI();

        LoadingUI();

        LoadingSelectedDeviceUI();

        initSelectedDevice();

        initDevicesList();

        LoadingEvents();
    }

    @Override
    public void onDeviceBonded(BluetoothDevice device) {
        setDeviceStatus(device);
        Log.i("BT", "onDeviceBonded: " + device.getAddress());
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        setDeviceStatus(device);
        Log.i("BT", "onDeviceConnected: " + device.getAddress());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        setDeviceStatus(device);
        // Closes the GATT connection as well, so a dropped link releases its Bluetooth resources.
        BluetoothConnectionManager.closeGattBluetooth();
        Log.i("BT", "onDeviceDisconnected: " + device.getAddress());
    }

    /**
     * Runs on the UI thread because the adapter is changed here. A device is skipped when its name
     * is missing or it is already listed, and, under the Canadian rule set when Canada use is
     * allowed, when its type is not permitted there.
     */
    @Override
    public void onDeviceFound(final BluetoothDevice device) {
        runOnUiThread(() -> {
            try {
                if (device == null || device.getName() == null || device.getName().length() <= 0 || devices.contains(device)) {
                    return;
                }

                Core.BTDeviceType deviceType = BluetoothConnectionManager.getInstance().getDeviceType(device.getName());
                if (Utils.isRuleSetCanada() && Utils.isAllowToUseCanada() && !Utils.isDeviceAllowToUseCanada(deviceType)) {
                    return;
                }

                devices.add(device);
                adapter.addDevice(device);
            } catch (Exception e) {
                // Errors are sent to Crashlytics instead of being thrown, so one bad result does
                // not stop the callback chain during a scan.
                Utils.SendErrorToFirebaseCrashlytics(TAG + ".onDeviceFound: ", e.getMessage());
            }
        });
    }

    @Override
    public void onDeviceUnbonded(BluetoothDevice device) {
        setDeviceStatus(device);
        Log.i("BT", "onDeviceUnbonded: " + device.getAddress());
    }

    @Override
    public void onDiscoveryFinished() {
        FinishDiscovery();
    }

    @Override
    public void onDiscoveryStarted() {
        // Disables the scan button while discovery runs; FinishDiscovery turns it back on.
        runOnUiThread(() -> {
            swipeRefreshLayout.setRefreshing(true);
            mbScan.setTextColor(ContextCompat.getColor(VsDevicesListActivity.this, R.color.statusDisabledTextColor));
            mbScan.setEnabled(false);
        });
    }

    @Override
    public void onNameChanged(BluetoothDevice device, String name) {
        // Not Implemented.
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // The toolbar up arrow runs the same confirmation dialog as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is switched on only once the Android 12 permissions are granted; the scan
        // button is then re-enabled on every resume, since onStop cancels discovery.
        if (checkAndRequestPermissions() && !BluetoothConnectionManager.getInstance().isAdapterEnabled()) {
            BluetoothConnectionManager.getInstance().enableAdapter();
        }

        mbScan.setTextColor(ContextCompat.getColor(VsDevicesListActivity.this, R.color.scanTextColor));
        mbScan.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only while the screen is visible; onStop removes it after
        // cancelling discovery, so no callbacks reach a stopped activity.
        BluetoothConnectionManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        BluetoothConnectionManager.getInstance().cancelDiscovery();
        BluetoothConnectionManager.getInstance().removeListener(this);
        super.onStop();
    }

    /**
     * Asks the user to enable Bluetooth.
     */
    public void openBluetoothActivityForResult() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        BluetoothActivityResultLauncher.launch(enableBluetoothIntent);
    }

    public void openLocationActivityForResult() {
        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        LocationActivityResultLauncher.launch(enableLocationIntent);
    }


    /**
     * Reports the selected Bluetooth device connection for the active driver.
     */
    public void postBluetoothData(String bt_address, Core.BTDeviceType device_type) {
        Driver driver = MySingleton.getInstance().getActiveDriver();

        HosClient hosClient = MySingleton.getInstance().getHosAppClient();

        int hos_client_id = 0;
        if (driver != null)
            hos_client_id = driver.getHosClientId();
        else if (hosClient != null)
            hos_client_id = hosClient.getHosClientId();

        if (driver != null)
            EldBL.updateEldConnection(driver.getHosDriverId(), hos_client_id, bt_address, device_type.name(), "CON");
    }
}
