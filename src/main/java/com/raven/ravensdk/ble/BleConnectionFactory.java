/*
 * Scans for BLE peripherals that advertise a fixed service UUID and turns either a chosen device
 * or the first one found into a BleConnection, which it hands to FactoryCallbacks.onConnection.
 * Each public scan method builds a filter and settings and passes them to startScan. startScan
 * refuses to start while scanCallback is set, checks that the adapter is on and that permissions
 * are granted, then registers a ScanResultListener. In all-matches mode each new address is
 * reported through onDeviceFound; in first-match mode the listener stops the scan and posts a
 * connection to the handler. scanCallback marks a running scan: startScan sets it, and stopScan,
 * connectToDevice, connectFromScan and scan failures clear it.
 */
package com.raven.ravensdk.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.raven.ravensdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class BleConnectionFactory {
    // Receiver of factory events. onDeviceFound and onConnection run from tasks posted to the
    // handler, so they run on its thread. onError is called directly from startScan or from the
    // scan listener.
    public interface FactoryCallbacks {
        void onDeviceFound(BluetoothDevice device, int rssi);
        void onError(int errorCode);
        void onConnection(BleConnection connection);
    }

    // Factory-level codes passed to onError. The SCAN_FAILED values are this class's own
    // numbering, which onScanFailed maps from the scanner's codes rather than passing them
    // through.
    public static final int ERROR_BLUETOOTH_OFF = 2;
    public static final int ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED = 1;
    public static final int SCAN_FAILED_ALREADY_STARTED = 3;
    public static final int SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = 4;
    public static final int SCAN_FAILED_FEATURE_UNSUPPORTED = 6;
    public static final int SCAN_FAILED_INTERNAL_ERROR = 5;
    public static final int SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES = 7;
    public static final int SCAN_FAILED_SCANNING_TOO_FREQUENTLY = 8;
    private final BleConnection.Callbacks connectionCallbacks;
    private final BleConnectionFactory.FactoryCallbacks callbacks;
    private final Context context;
    private final Handler handler;
    private final Logger logger = Logger.getInstance();

    // Service UUID used in every scan filter and in connections made through connectToDevice;
    // scans that connect pass it along explicitly.
    private final UUID serviceUuid = UUID.fromString("481e69e3-e763-475f-9275-dcd5f2c67432");
    // Raw map from device address to advertised name, cleared at the start of every scan. Only its
    // keys are consulted, so that an all-matches scan reports each address once.
    private final HashMap discoveredDevices = new HashMap();

    // Non-null while a scan is running. startScan uses it to reject a second scan, and it is the
    // handle given to stopScan.
    private ScanCallback scanCallback = null;
    // ATT MTU passed to each new BleConnection; it starts at the BLE default of 23. It is read
    // when the posted connect task runs, so a setMtu before that task runs still applies.
    private int mtu;

    public BleConnectionFactory(Context context, Handler handler, BleConnection.Callbacks connectionCallbacks, FactoryCallbacks callbacks) {
        // Keeps the application context, so a short-lived Activity passed in is not held by the
        // factory or its connections.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.connectionCallbacks = connectionCallbacks;
        this.callbacks = callbacks;
        this.mtu = 23;
    }

    // Builds the connection with the factory's own service UUID; only the task posted by
    // connectToDevice calls it.
    private void connectDevice(BluetoothDevice device) {
        this.callbacks.onConnection(new BleConnection(
            device, this.context, this.serviceUuid, this.connectionCallbacks, mtu));
    }

    // Same as connectDevice but with the UUID the scan matched on; first-match results reach it
    // through handleScanResult.
    private void connectDeviceWithUuid(BluetoothDevice device, UUID uuid) {
        this.callbacks.onConnection(new BleConnection(
                device, this.context, uuid, this.connectionCallbacks, mtu));
    }

    private void connectFromScan(UUID serviceUuid, ScanResult result) {
        BluetoothDevice device = result.getDevice();

        // Stopping the scan before connecting clears the marker, so a later scan (such as a
        // reconnect) can start instead of failing with SCAN_FAILED_ALREADY_STARTED.
        if (this.scanCallback != null) {
            BluetoothLeScannerCompat.getScanner().stopScan(this.scanCallback);
            this.scanCallback = null;
        }
        logger.i(
            "BleConnectionFactory",
            String.format("Connecting to %s", device.getAddress())
        );
        // Construction and the onConnection callback run on the handler's thread rather than on
        // the scanner's callback thread.
        this.handler.post(() -> {
            this.connectDeviceWithUuid(device, serviceUuid);
        });
    }

    private void startScan(ArrayList filters, ScanSettings settings) {
        // A second scan while one is running is refused with SCAN_FAILED_ALREADY_STARTED, and the
        // running scan is left untouched.
        if (scanCallback != null) {
            logger.e("BleConnectionFactory", "scan already in progress");
            callbacks.onError(SCAN_FAILED_ALREADY_STARTED);
            return;
        }

        // enabled stays false when the system service or the adapter is missing, so a device
        // without Bluetooth reports ERROR_BLUETOOTH_OFF.
        boolean enabled = false;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                enabled = bluetoothAdapter.isEnabled();
            }
        }
        if (!enabled) {
            logger.e("BleConnectionFactory", "cannot perform BLE scan. Bluetooth is off.");
            callbacks.onError(ERROR_BLUETOOTH_OFF );
            return;
        }

        boolean granted = false;
        // && binds tighter than ||, so the check passes when BLUETOOTH_CONNECT and BLUETOOTH_SCAN
        // are both granted, or when BLUETOOTH and BLUETOOTH_ADMIN both are; one permission from
        // each pair is not enough.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (!granted) {
            logger.e("BleConnectionFactory", "cannot perform BLE scan. No bluetooth permission.");
            callbacks.onError(ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED);
            return;
        }

        // The seen-address map starts empty for every scan, so a device found in an earlier
        // discovery is reported again.
        discoveredDevices.clear();
        // The listener is stored before the scanner starts, so an onScanFailed delivered for this
        // scan finds scanCallback set and can clear it.
        scanCallback = new ScanResultListener();
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
    }

    // Connects to a device the caller already holds, first cancelling any running scan; the
    // connection itself is created later on the handler thread.
    public void connectToDevice(BluetoothDevice device) {
        if (this.scanCallback != null) {
            BluetoothLeScannerCompat.getScanner().stopScan(this.scanCallback);
            this.scanCallback = null;
        }

        logger.i(
            "BleConnectionFactory",
            String.format("Connecting to %s", device.getAddress())
        );
        this.handler.post(() -> this.connectDevice(device));
    }

    // Discovery-only scan. CALLBACK_TYPE_ALL_MATCHES routes results to the device-found path in
    // the listener, so nothing connects by itself. Hardware batching is off, so results arrive one
    // by one through onScanResult.
    public void discoverRavens() {
        ArrayList filters = new ArrayList();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        ScanSettings settings = new ScanSettings.Builder()
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setUseHardwareBatchingIfSupported(false)
            .setUseHardwareCallbackTypesIfSupported(false)
            .setUseHardwareFilteringIfSupported(true)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

        logger.i(
            "BleConnectionFactory",
            String.format("starting scan for serviceUuid %s", serviceUuid)
        );
        this.startScan(filters, settings);
    }

    // Connects to the first advertiser of the service. CALLBACK_TYPE_FIRST_MATCH makes the
    // listener pass the result to handleScanResult, which stops the scan and connects.
    public void scanForAndConnectToAny() {
        ArrayList filters = new ArrayList();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareCallbackTypesIfSupported(true)
                .setUseHardwareFilteringIfSupported(true)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        logger.i(
                "BleConnectionFactory",
                String.format("starting scan for serviceUuid %s", serviceUuid.toString())
        );
        this.startScan(filters, settings);
    }

    public void scanForAndConnectToDeviceName(String deviceName) {
        ArrayList filters = new ArrayList();
        // Adds a device-name match to the service filter; otherwise this follows the same
        // first-match flow as scanForAndConnectToAny.
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).setDeviceName(deviceName).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareCallbackTypesIfSupported(true)
                .setUseHardwareFilteringIfSupported(true)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        logger.i(
                "BleConnectionFactory",
                String.format(
                        "starting scan for serviceUuid %s and deviceName %s",
                        serviceUuid.toString(), deviceName)
        );
        this.startScan(filters, settings);
    }

    // Applies to connections whose posted connect task has not yet run; a connection already built
    // keeps its value.
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    // With no scan running, this only logs an error and does not call onError.
    public void stopScan() {
        if (this.scanCallback != null) {
            logger.i(
                "BleConnectionFactory",
                String.format("canceling scan for serviceUuid %s", serviceUuid.toString())
            );
            BluetoothLeScannerCompat.getScanner().stopScan(this.scanCallback);
            this.scanCallback = null;
        } else {
            logger.e("BleConnectionFactory", "no associated scanCallback!");
        }
    }

    // Scanner callback registered by startScan. Depending on the callback type, it turns results
    // into onDeviceFound reports or into a connection, and it maps scan failures to this class's
    // codes.
    public final class ScanResultListener extends ScanCallback {
        @Override
        public final void onBatchScanResults(@NonNull List<ScanResult> result) {
            // Each batched result is posted straight to onDeviceFound, without consulting
            // discoveredDevices and without triggering a connection.
            Iterator<ScanResult> iterator = result.iterator();
            while (iterator.hasNext()) {
                final ScanResult scanResult = iterator.next();
                BleConnectionFactory.this.handler.post(() -> this.notifyDeviceFound(scanResult));
            }
        }

        @Override
        @SuppressLint("MissingPermission")
        public final void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);
            logger.d(
                    "BleConnectionFactory",
                    String.format("onScanResult(%d, %s)", callbackType, result)
            );
            switch (callbackType) {
                case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                    // Only the first sighting of an address in a scan is reported; later
                    // advertisements just refresh the stored name. For example, three
                    // advertisements from one address give one onDeviceFound.
                    if (!discoveredDevices.containsKey(result.getDevice().getAddress())) {
                        handler.post(() -> this.notifyDeviceFoundQueued(result));
                    }
                    discoveredDevices.put(result.getDevice().getAddress(), result.getDevice().getName());
                    break;
                case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                    // Other callback types fall through the switch and are ignored.
                    handleScanResult(BleConnectionFactory.this, serviceUuid, result);
                    break;
            }
        }

        @Override
        public final void onScanFailed(int errorCode) {
            // Clearing the marker lets a new scan start after the failure; a code of zero or less
            // leaves it set.
            if (scanCallback != null && errorCode > 0) {
                scanCallback = null;
            }
            int customErrorCode;
            // Translates the scanner's code into this class's code; for example,
            // ScanCallback.SCAN_FAILED_INTERNAL_ERROR becomes
            // BleConnectionFactory.SCAN_FAILED_INTERNAL_ERROR, which is 5. An unlisted code
            // returns without calling onError, even though scanCallback may already be cleared.
            switch(errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    logger.e("onScanFailed", "scan failed: scan already started");
                    customErrorCode = BleConnectionFactory.SCAN_FAILED_ALREADY_STARTED;
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    logger.e("onScanFailed", "scan failed: app registration failed");
                    customErrorCode = BleConnectionFactory.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED;
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    logger.e("onScanFailed", "scan failed: internal error");
                    customErrorCode = BleConnectionFactory.SCAN_FAILED_INTERNAL_ERROR;
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    logger.e("onScanFailed", "scan failed: feature unsupported");
                    customErrorCode = BleConnectionFactory.SCAN_FAILED_FEATURE_UNSUPPORTED;
                    break;
                case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                    logger.e("onScanFailed", "scan failed: out of resources");
                    customErrorCode = BleConnectionFactory.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES;
                    break;
                case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                    logger.e("onScanFailed", "scan failed: scanning too frequently");
                    customErrorCode = BleConnectionFactory.SCAN_FAILED_SCANNING_TOO_FREQUENTLY;
                    break;
                default:
                    return;
            }

            notifyError(BleConnectionFactory.this, customErrorCode);
        }

        /**
         * This method and notifyDeviceFoundQueued do the same thing: the first serves batch
         * results and the second serves single all-matches results, both on the handler thread.
         */
        private void notifyDeviceFound(ScanResult scanResult) {
            BleConnectionFactory.this.callbacks.onDeviceFound(scanResult.getDevice(), scanResult.getRssi());
        }

        private void notifyDeviceFoundQueued(ScanResult scanResult) {
            BleConnectionFactory.this.callbacks.onDeviceFound(scanResult.getDevice(), scanResult.getRssi());
        }
    }

    // Static entry points that take the factory explicitly; they reach its private members
    // (callbacks, connectFromScan) on behalf of the listener.
    static public void notifyError(BleConnectionFactory bleConnectionFactory, int errorCode) {
        bleConnectionFactory.callbacks.onError(errorCode);
    }

    static public void handleScanResult(BleConnectionFactory bleConnectionFactory, UUID serviceUuid, ScanResult scanResult) {
        bleConnectionFactory.connectFromScan(serviceUuid, scanResult);
    }
}
