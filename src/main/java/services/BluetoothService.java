/*
 * Registers BluetoothConnectionManager's receiver for discovery, adapter state, name, bond and
 * link broadcasts while the service lives. It also calls reconnectDevice every 15 seconds on the
 * main thread. The engine values live in static fields that outlive any instance. Each setter
 * stores its value and, except for the VIN, also posts it to a matching LiveData.
 * ResetECMVariables clears all five values through those setters.
 */
package services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ecm.connection.BluetoothConnectionManager;
import ecm.data.ECMDoubleValue;
import ecm.data.ECMStringValue;

/**
 * Keeps the link to the ELD device: it hands the Bluetooth broadcasts to BluetoothConnectionManager
 * and asks it to reconnect on a timer. Holds the last engine values the device sent, with LiveData
 * for the screens that show them.
 */
public class BluetoothService extends Service {

    /**
     * 15 seconds between reconnect attempts, and also the delay before the first attempt after the
     * service starts.
     */
    private static final long RECONNECT_PERIOD_MS = 15000;

    /** Whether the driving speed may be checked. */
    public static boolean canCheckSpeed;

    /**
     * Static fields with no synchronization: they are written from whatever thread calls the
     * setters and last as long as the process, not just this service instance.
     */
    private static ECMDoubleValue lastSpeed;
    private static ECMDoubleValue lastOdometer;
    private static ECMDoubleValue lastRPM;
    private static ECMDoubleValue lastTotalEngineHours;
    private static ECMStringValue lastVIN;

    /**
     * LiveData twins of the values above; the VIN has none, so screens cannot observe it.
     */
    private static final MutableLiveData<ECMDoubleValue> lastSpeedObserver = new MutableLiveData<>();
    private static final MutableLiveData<ECMDoubleValue> lastOdometerObserver = new MutableLiveData<>();
    private static final MutableLiveData<ECMDoubleValue> lastRPMObserver = new MutableLiveData<>();
    private static final MutableLiveData<ECMDoubleValue> lastTotalEngineObserver = new MutableLiveData<>();

    /**
     * Bound to the main looper, so reconnectDevice runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            BluetoothConnectionManager.getInstance().reconnectDevice();
            // Re-posts itself after each attempt, forming a loop that runs until onDestroy removes
            // it.
            handler.postDelayed(this, RECONNECT_PERIOD_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The manager's receiver is reached through its singleton. Registering it here and
        // unregistering it in onDestroy ties its broadcasts to this service's lifetime.
        registerReceiver(BluetoothConnectionManager.getInstance().bluetoothListenerReceiver, filter);
        handler.postDelayed(reconnect, RECONNECT_PERIOD_MS);
    }

    @Override
    public void onDestroy() {
        // Stops the reconnect loop first, so no attempt is queued after the receiver is gone.
        handler.removeCallbacks(reconnect);
        unregisterReceiver(BluetoothConnectionManager.getInstance().bluetoothListenerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public static ECMDoubleValue getLastSpeed() {
        return lastSpeed;
    }

    public static void setLastSpeed(ECMDoubleValue speed) {
        lastSpeed = speed;
        // postValue may be called from any thread and delivers on the main thread. If several
        // posts arrive before delivery, observers see only the last one, while the static field
        // always holds the newest value.
        lastSpeedObserver.postValue(speed);
    }

    public static ECMDoubleValue getLastOdometerValue() {
        return lastOdometer;
    }

    public static void setLastOdometerValue(ECMDoubleValue odometer) {
        lastOdometer = odometer;
        lastOdometerObserver.postValue(odometer);
    }

    public static ECMDoubleValue getLastRPMValue() {
        return lastRPM;
    }

    public static void setLastRPMValue(ECMDoubleValue rpm) {
        lastRPM = rpm;
        lastRPMObserver.postValue(rpm);
    }

    public static ECMDoubleValue getLastTotalEngineHoursValue() {
        return lastTotalEngineHours;
    }

    public static void setLastTotalEngineHoursValue(ECMDoubleValue engineHours) {
        lastTotalEngineHours = engineHours;
        lastTotalEngineObserver.postValue(engineHours);
    }

    public static ECMStringValue getLastVINValue() {
        return lastVIN;
    }

    public static void setLastVINValue(ECMStringValue vin) {
        lastVIN = vin;
    }

    public static LiveData<ECMDoubleValue> getLastSpeedObserver() {
        return lastSpeedObserver;
    }

    public static LiveData<ECMDoubleValue> getLastOdometerObserver() {
        return lastOdometerObserver;
    }

    public static LiveData<ECMDoubleValue> getLastRPMObserver() {
        return lastRPMObserver;
    }

    public static LiveData<ECMDoubleValue> getLastTotalEngineObserver() {
        return lastTotalEngineObserver;
    }

    /** Forgets the values of the previous device. */
    public static void ResetECMVariables() {
        // The nulls are posted too, so observers receive null and must handle it.
        setLastSpeed(null);
        setLastOdometerValue(null);
        setLastRPMValue(null);
        setLastTotalEngineHoursValue(null);
        setLastVINValue(null);
    }
}
