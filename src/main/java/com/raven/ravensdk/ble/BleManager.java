/*
 * Drives one BLE link for the app. It owns a BleConnectionFactory whose posted tasks run on a
 * dedicated HandlerThread, and it turns factory and connection events into
 * CommunicationServiceStatus updates and data callbacks. The connect and scan methods set
 * autoReconnect, report Connecting, may arm a ConnectionTimeoutTask on the shared Timer, and then
 * ask the factory to scan or connect. A delivered connection is stored and connected; on CONNECTED
 * a ready request is sent, and on DISCONNECTED or ERROR the manager rescans by the remembered
 * device name if autoReconnect allows. disconnect turns reconnecting off, drops the connection,
 * stops scanning and replaces the timer.
 */
package com.raven.ravensdk.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.raven.ravensdk.util.Logger;

import java.nio.ByteBuffer;
import java.util.Timer;

public class BleManager {
    public interface Callbacks {
        void onConnectionUpdated(CommunicationServiceStatus status);
        void onDeviceFound(BluetoothDevice device, int rssi);
        void onDtcList(ByteBuffer buffer);
        void onLiveRecord(ByteBuffer buffer);
        void onRecordList(ByteBuffer buffer);
        void onSendRecordRequestComplete(boolean success);
        void onSendTripRequestComplete(boolean success);
        void onTripList(ByteBuffer buffer);
    }

    private final BleConnectionFactory connectionFactory;
    private final Logger logger = Logger.getInstance();

    /**
     * Set by the factory's onConnection and cleared by disconnect; the request methods refuse to
     * send while it is null or not connected.
     */
    private BleConnection connection;
    private Callbacks callbacks;
    /**
     * Last status passed to updateStatus; getStatus returns it.
     */
    private CommunicationServiceStatus status;
    /**
     * Name of the last connected device that had a non-empty name. attemptReconnect needs it, so a
     * device that never reported a name is not reconnected to.
     */
    private String deviceName;
    private boolean autoReconnect;
    /**
     * Timeout in seconds for connect, scan and reconnect attempts; 0 disables the timer. The
     * overloads without a timeout keep the previous value, and attemptReconnect reuses it.
     */
    private int timeoutSeconds;
    /**
     * Shared by every timeout task; disconnect cancels it and swaps in a new one.
     */
    private Timer timer;
    private HandlerThread handlerThread;

    /**
     * Forwards connection events to the app callbacks; data buffers are passed through unchanged.
     */
    private final BleConnection.Callbacks connectionCallbacks = new BleConnection.Callbacks() {
        @Override
        public void onDtc(ByteBuffer buffer) {
            callbacks.onDtcList(buffer);
        }

        @Override
        public void onLiveRecord(ByteBuffer buffer) {
            callbacks.onLiveRecord(buffer);
        }

        @Override
        public final void onSendRecordRequestComplete(int result) {
            // Only success and error reach the app, as true and false; 1, 2 and any other value
            // produce no callback.
            switch (result) {
                case RESULT_SUCCESS:
                    callbacks.onSendRecordRequestComplete(true);
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case RESULT_ERROR:
                    callbacks.onSendRecordRequestComplete(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onSendTripRequestComplete(int result) {
            switch (result) {
                case RESULT_SUCCESS:
                    callbacks.onSendTripRequestComplete(true);
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case RESULT_ERROR:
                    callbacks.onSendTripRequestComplete(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onConnectionStatusUpdate(LinkState linkState) {
            logger.d("BleManager", String.format("onConnection (%s)", linkState));
            // an ERROR tears the connection down before reconnecting
            switch (linkState) {
                // There is no break here: after teardown, control continues into the DISCONNECTED
                // case and attemptReconnect runs.
                case ERROR:
                    connection.disconnect();
                    connection.dispose();
                case DISCONNECTED:
                    attemptReconnect();
                    break;
                case CONNECTED:
                    // The ready request goes out before Connected is reported. Any other LinkState
                    // value is ignored.
                    connection.sendReadyRequest();
                    updateStatus(CommunicationServiceStatus.Connected);
                    break;
            }
        }

        @Override
        public void onUnassignedRecord(ByteBuffer buffer) {
            callbacks.onRecordList(buffer);
        }

        @Override
        public void onUnassignedTrip(ByteBuffer buffer) {
            callbacks.onTripList(buffer);
        }
    };

    /**
     * Factory events: a new connection is adopted and connected, found devices are forwarded, and
     * errors become status values.
     */
    private final BleConnectionFactory.FactoryCallbacks factoryCallbacks = new BleConnectionFactory.FactoryCallbacks() {
        @Override
        @SuppressLint("MissingPermission")
        public void onConnection(BleConnection connection) {
            logger.d("BleManager", String.format("onConnection (%s)", connection));
            BleManager.this.connection = connection;
            // The name is kept only when present, so a nameless connection leaves the previous
            // deviceName in place for later reconnects.
            String name = connection.getDevice().getName();
            if (name != null && !name.isEmpty()) {
                deviceName = name;
            }
            BleManager.this.connection.connect();
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {
            callbacks.onDeviceFound(device, rssi);
        }

        @Override
        public void onError(int errorCode) {
            // Bluetooth off or a missing permission becomes PreconditionFailed, each scan failure
            // becomes ScanFailed, and any other code leaves the status unchanged.
            switch (errorCode) {
                case BleConnectionFactory.ERROR_BLUETOOTH_OFF:
                case BleConnectionFactory.ERROR_BLUETOOTH_PERMISSION_NOT_GRANTED:
                    updateStatus(CommunicationServiceStatus.PreconditionFailed);
                    return;
                case BleConnectionFactory.SCAN_FAILED_ALREADY_STARTED:
                case BleConnectionFactory.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                case BleConnectionFactory.SCAN_FAILED_INTERNAL_ERROR:
                case BleConnectionFactory.SCAN_FAILED_FEATURE_UNSUPPORTED:
                case BleConnectionFactory.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                case BleConnectionFactory.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                    updateStatus(CommunicationServiceStatus.ScanFailed);
                    return;
            }
        }
    };

    /**
     * The timeout is armed before the factory call. timeoutSeconds 10 schedules the task 10 *
     * 1000L = 10000 ms later, computed as a long so that large values cannot overflow int.
     */
    public void connectToDevice(int mtu, int timeoutSeconds, BluetoothDevice device) {
        this.timeoutSeconds = timeoutSeconds;
        autoReconnect = true;
        updateStatus(CommunicationServiceStatus.Connecting);
        this.connectionFactory.setMtu(mtu);
        if (this.timeoutSeconds > 0) {
            timer.schedule(new ConnectionTimeoutTask(this), this.timeoutSeconds * 1000L);
        }
        this.connectionFactory.connectToDevice(device);
    }

    public void scanForAndConnectToAny(int mtu, int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        autoReconnect = true;
        this.connectionFactory.setMtu(mtu);
        updateStatus(CommunicationServiceStatus.Connecting);
        if (this.timeoutSeconds > 0) {
            timer.schedule(new ConnectionTimeoutTask(this), this.timeoutSeconds * 1000L);
        }
        this.connectionFactory.scanForAndConnectToAny();
    }

    public void scanForAndConnectToDeviceName(int mtu, int timeoutSeconds, String deviceName) {
        this.timeoutSeconds = timeoutSeconds;
        autoReconnect = true;
        updateStatus(CommunicationServiceStatus.Connecting);
        this.connectionFactory.setMtu(mtu);
        if (this.timeoutSeconds > 0) {
            timer.schedule(new ConnectionTimeoutTask(this), this.timeoutSeconds * 1000L);
        }
        this.connectionFactory.scanForAndConnectToDeviceName(deviceName);
    }

    /**
     * Overloads without mtu or timeout keep the factory's current MTU and this manager's last
     * timeoutSeconds, and arm no timer.
     */
    public void connectToDevice(BluetoothDevice device) {
        autoReconnect = true;
        updateStatus(CommunicationServiceStatus.Connecting);
        this.connectionFactory.connectToDevice(device);
    }

    public void scanForAndConnectToAny() {
        autoReconnect = true;
        updateStatus(CommunicationServiceStatus.Connecting);
        this.connectionFactory.scanForAndConnectToAny();
    }

    public void scanForAndConnectToDeviceName(String deviceName) {
        autoReconnect = true;
        updateStatus(CommunicationServiceStatus.Connecting);
        this.connectionFactory.scanForAndConnectToDeviceName(deviceName);
    }

    /**
     * Reconnects by scanning for the remembered name rather than reusing the old device object, so
     * it goes through the name filter and the first-match connect. With autoReconnect off or no
     * known name, the loss is reported as ConnectionLost.
     */
    private void attemptReconnect() {
        if (autoReconnect && this.deviceName != null) {
            updateStatus(CommunicationServiceStatus.Reconnecting);
            if (this.timeoutSeconds > 0) {
                timer.schedule(new ConnectionTimeoutTask(this), this.timeoutSeconds * 1000L);
            }
            this.connectionFactory.scanForAndConnectToDeviceName(this.deviceName);
        } else {
            updateStatus(CommunicationServiceStatus.ConnectionLost);
        }
    }

    private void updateStatus(CommunicationServiceStatus status) {
        logger.d("BleManager", String.format("updateStatus(%s)", status));
        this.status = status;
        callbacks.onConnectionUpdated(status);
    }

    public void disconnect() {
        // Cleared first, so a DISCONNECTED reported afterwards leads to ConnectionLost instead of
        // a rescan.
        autoReconnect = false;
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        this.connectionFactory.stopScan();
        updateStatus(CommunicationServiceStatus.Disconnected);
        // Cancelling discards every pending timeout task, including those armed by earlier
        // connects.
        timer.cancel();
        timer.purge();
        // a cancelled timer cannot schedule again
        timer = new Timer();
        timeoutSeconds = 0;
    }

    /**
     * Discovery leaves autoReconnect alone; found devices come back through onDeviceFound.
     */
    public void discoverRavens(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        updateStatus(CommunicationServiceStatus.Scanning);
        if (this.timeoutSeconds > 0) {
            timer.schedule(new ConnectionTimeoutTask(this), this.timeoutSeconds * 1000L);
        }
        this.connectionFactory.discoverRavens();
    }

    public BleManager(Context context, Callbacks callbacks) {
        this.callbacks = callbacks;
        autoReconnect = true;
        timeoutSeconds = 0;
        timer = new Timer();
        // Factory tasks (device-found reports and connection creation) run on this thread's
        // looper, so app callbacks for those events arrive off the caller's thread.
        handlerThread = new HandlerThread("connectionFactoryThread");
        handlerThread.start();
        Handler connectionFactoryHandler = new Handler(handlerThread.getLooper());
        deviceName = null;
        status = CommunicationServiceStatus.Disconnected;
        // Created after the handler it needs.
        this.connectionFactory = new BleConnectionFactory(context, connectionFactoryHandler, this.connectionCallbacks, this.factoryCallbacks);
    }

    /**
     * Returns false without sending when there is no connected link; true means only that the
     * request was handed to the connection.
     */
    public boolean getRecordsFromTripId(byte[] tripId) {
        if (this.connection != null && this.connection.isConnected()) {
            this.connection.sendRecordRequest(tripId);
        } else {
            this.logger.e("BleManager", "Error requesting records: no connection");
            return false;
        }
        return true;
    }

    public boolean getTripList(byte[] request) {
        if (this.connection != null && this.connection.isConnected()) {
            this.connection.sendTripListRequest(request);
        } else {
            this.logger.e("BleManager", "Error requesting trip list: no connection");
            return false;
        }
        return true;
    }

    /**
     * Affects the next DISCONNECTED or ERROR; any connect or scan-and-connect call sets it back to
     * true.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public CommunicationServiceStatus getStatus() {
        return this.status;
    }
}
