/*
 * Keeps one saved ELD Bluetooth device and routes connect, disconnect, status and diagnostic calls
 * to a vendor driver chosen from that device's name prefix. The saved address and name are cached
 * in static fields and written back into the ELD record held by MySingleton, which EldBL.AddEld
 * persists. getDeviceType turns a name into a Core.BTDeviceType. closeDevice, connectDevice and
 * isDeviceConnected each branch on that type and, for some families, on classic versus other
 * transport. The public receiver turns adapter and device broadcasts into IBluetoothListener
 * callbacks, connects when discovery finds the saved device, and closes the link on ACL disconnect
 * or adapter shutdown. reconnectDevice counts calls and retries the connection on every fourth
 * one.
 */
package ecm.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import bussinessLogic.EldBL;

import ecm.processors.ak.AKGattBluetooth;
import ecm.processors.atbs.ATBSBluetoothClassicUtil;
import ecm.processors.ax.AXBluetoothUtil;
import ecm.processors.ax.AXGattBluetooth;
import ecm.processors.ax.ax11.AX11GattBluetooth;
import ecm.processors.bluelink.BlueLinkGattBluetooth;
import ecm.processors.eld4u.ELD4UGattBluetooth;
import ecm.processors.geometris.GeometrisGattBluetooth;
import ecm.processors.gnx.GNXGattBluetooth;
import ecm.processors.gx6.GX6GattBluetooth;
import ecm.processors.harpbt.HarpBTGattBluetooth;
import ecm.processors.harpbt.Xirgo2500GattBluetooth;
import ecm.processors.iosix.IOSIXSdkDriver;
import ecm.processors.kt.KTBluetoothUtil;
import ecm.processors.laird.LairdBluetoothUtil;
import ecm.processors.lmu.LMUBluetoothUtil;
import ecm.processors.lmu.lmu3640.LMU3640GattBluetooth;
import ecm.processors.lmu.lmu3640M.LMU3640MGattBluetooth;
import ecm.processors.pt.PTSdkDriver;
import ecm.processors.raven.RavenSdkDriver;
import ecm.processors.starlink.StarLinkGattBluetoothUtil;
import ecm.processors.syrus.SyrusGattBluetoothUtil;
import ecm.processors.teltonika.TeltonikaBluetoothClassicUtil;
import ecm.processors.vna.VNABluetoothUtil;
import ecm.processors.vna.VNAGattBluetoothUtil;

import java.util.ArrayList;
import java.util.List;

import utils.Core;
import utils.MyApplication;
import utils.MySingleton;
import utils.Utils;

/**
 * Lazily created singleton. The saved-device state sits in static fields, so static helpers such
 * as getDevice, getDeviceType and closeGattBluetooth can use it without an instance.
 */
public class BluetoothConnectionManager {
    private static final String TAG = "BluetoothConnectionManager";

    /**
     * Counts reconnectDevice calls since the last retry. It returns to 0 when it reaches 4, in
     * disconnectDevice, and through setAttemptsToReconnect.
     */
    private int attemptsToReconnect;
    /**
     * Recognised devices reported during the current scan. startDiscovery clears it, so each scan
     * reports every device once. contains() relies on BluetoothDevice equality, which compares
     * addresses.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Cached saved address. While it is empty or null, getDeviceAddress tries to reload it from
     * the ELD record on every call.
     */
    private static String deviceAddress = "";
    /**
     * Cached saved name. It is refilled from the ELD record the same way while empty, and
     * getDeviceType falls back to it when given no name.
     */
    private static String deviceName = "";
    /**
     * Resolved device for the saved address. getDevice fills it lazily, the discovery handler
     * replaces it with the found device, and disconnectDevice sets it back to null.
     */
    private static BluetoothDevice deviceInfo = null;
    private static BluetoothConnectionManager bluetoothConnectionManager;

    /**
     * Receivers of the broadcast callbacks, kept free of duplicates by addListener. Each callback
     * walks the list in registration order.
     */
    private ArrayList<IBluetoothListener> listeners = new ArrayList<>();

    /**
     * Creates the instance on first call and preloads the name, address and device caches from the
     * ELD record. Later calls return the same object without touching the caches.
     */
    public static BluetoothConnectionManager getInstance()
    {
        try {
            if (bluetoothConnectionManager == null)
            {
                bluetoothConnectionManager = new BluetoothConnectionManager();
                deviceInfo = null;
                bluetoothConnectionManager.attemptsToReconnect = 0;

                getDeviceName();
                getDeviceAddress();
                getDevice();
            }
        } catch(Exception ex)
        {
            // A failure during preloading is reported, and the instance is still returned if it
            // was already assigned.
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".getInstance(): ", ex.getMessage());
        }

        return bluetoothConnectionManager;
    }

    /**
     * Returns the cached device, or resolves it from the saved address through the default
     * adapter's getRemoteDevice. With no saved address, null is returned. If resolution throws,
     * for example on a malformed address or with no adapter, the error is reported and null is
     * returned. Callers therefore treat null as "no saved device".
     */
    public static BluetoothDevice getDevice() {
        if(deviceInfo == null){
            String deviceAddress = getDeviceAddress();
            if (null != deviceAddress && deviceAddress.length() > 0) {
                try {
                    deviceInfo = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                }
                catch (Exception ex)
                { Utils.SendErrorToFirebaseCrashlytics( TAG + ".getDevice(" + deviceAddress + "): ", ex.getMessage());
                }
            }
        }

        return deviceInfo;
    }

    /**
     * Returns the cached address, loading it from MySingleton's ELD record while the cache is
     * empty. Any exception, such as a missing ELD record, is swallowed, and the current cache is
     * returned; it may be empty, or null if the record holds null.
     */
    private static String getDeviceAddress() {
        try {
            if (null == deviceAddress || deviceAddress.length() == 0) {
                deviceAddress = MySingleton.getInstance().getEld().getDeviceAddress();
            }
        } catch (Exception ex) {
        }
        return deviceAddress;
    }

    /**
     * Updates the static cache and the ELD record, then persists the record through EldBL.AddEld,
     * so the address survives the next getInstance.
     */
    private void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
        MySingleton.getInstance().getEld().setDeviceAddress(deviceAddress);
        EldBL.AddEld(MySingleton.getInstance().getEld());
    }

    /**
     * Returns "" when there is no ELD record, without changing the cache. Otherwise it fills an
     * empty cache from the record. Errors are reported and the current cache is returned.
     */
    private static String getDeviceName() {
        try {
            if(null == MySingleton.getInstance().getEld()) return "";

            if (null == deviceName || deviceName.length() == 0) {
                deviceName = MySingleton.getInstance().getEld().getDeviceName();
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".getDeviceName(" + deviceName + "): ", ex.getMessage());
        }

        return deviceName;
    }

    /**
     * Same write-through as setDeviceAddress: cache, ELD record, then EldBL.AddEld.
     */
    private void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        MySingleton.getInstance().getEld().setDeviceName(deviceName);
        EldBL.AddEld(MySingleton.getInstance().getEld());
    }

    /**
     * Disconnects the saved device through its family's driver. It does nothing without a resolved
     * device, or when the saved name maps to UNKNOWN. For VNA and AX, only DEVICE_TYPE_CLASSIC
     * uses the classic utility; LE, dual and unknown transports go to the GATT driver. A TELTONIKA
     * device that is not classic, and any family not branched on, are left untouched. Errors are
     * reported and never rethrown.
     */
    private void closeDevice()
    {
        try {
            final BluetoothDevice deviceInfo = getDevice();
            if (deviceInfo == null) {
                return;
            }

            // The family comes from the saved name, not from the resolved device's own name.
            final Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

            if (deviceType == Core.BTDeviceType.UNKNOWN)
                return;

            else if (deviceType == Core.BTDeviceType.ATBS)
                ATBSBluetoothClassicUtil.disconnectDevice();

            else if (deviceType == Core.BTDeviceType.VNA) {
                if (deviceInfo.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    VNABluetoothUtil.disconnectDevice();
                }
                else {
                    VNAGattBluetoothUtil.disconnectDevice();
                }
            }

            else if (deviceType == Core.BTDeviceType.STARTLINK)
                StarLinkGattBluetoothUtil.disconnectDevice();

            else if (deviceType == Core.BTDeviceType.GNX) {
                GNXGattBluetooth.getInstance().disconnect();
            }

            else if (deviceType == Core.BTDeviceType.AX) {
                if (deviceInfo.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    AXBluetoothUtil.disconnectDevice();
                }
                else {

                    AXGattBluetooth.getInstance().disconnect();
                }
            }

            else if (deviceType == Core.BTDeviceType.AX11)
                AX11GattBluetooth.getInstance().disconnectDevice();

            else if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
                PTSdkDriver.getInstance().disconnectDevice();

            else if (deviceType == Core.BTDeviceType.LMU)
                LMUBluetoothUtil.disconnectDevice();

           else if (deviceType == Core.BTDeviceType.LMU3640)
                LMU3640GattBluetooth.getInstance().disconnect();
            else if (deviceType == Core.BTDeviceType.LMU3640M)
                LMU3640MGattBluetooth.getInstance().disconnect();



            else if (deviceType == Core.BTDeviceType.LAIRD)
                LairdBluetoothUtil.disconnectDevice();

            else if (deviceType == Core.BTDeviceType.SYRUS)
                SyrusGattBluetoothUtil.disconnectDevice();

            else if (deviceType == Core.BTDeviceType.IOSIX)
                IOSIXSdkDriver.getInstance().disconnectDevice();

            else if (deviceType == Core.BTDeviceType.TELTONIKA) {
                if (deviceInfo.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    TeltonikaBluetoothClassicUtil.disconnectDevice();
                }
            }

            else if (deviceType == Core.BTDeviceType.AK) {
                AKGattBluetooth.getInstance().disconnectDevice();
            }

            else if (deviceType == Core.BTDeviceType.KT) {
                KTBluetoothUtil.disconnectDevice();
            }

            else if (deviceType == Core.BTDeviceType.BLUE_LINK) {
                BlueLinkGattBluetooth.getInstance().disconnect();
            }

            else if (deviceType == Core.BTDeviceType.GEOMETRIS) {
                GeometrisGattBluetooth.getInstance().disconnect();
            }

            else if (deviceType == Core.BTDeviceType.ELD4U) {
                ELD4UGattBluetooth.getInstance().disconnect();
            }

            else if (deviceType == Core.BTDeviceType.HARPBT_XIRGO_6300) {
                HarpBTGattBluetooth.getInstance().disconnect();
            }

            else if (deviceType == Core.BTDeviceType.XIRGO_2500) {
                Xirgo2500GattBluetooth.getInstance().disconnect();
            }

            else if (deviceType == Core.BTDeviceType.RAVEN)
                RavenSdkDriver.getInstance().disconnectDevice();

            else if (deviceType == Core.BTDeviceType.GX6) {
                GX6GattBluetooth.getInstance().disconnect();
            }
        } catch(Exception ex)
        {
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".closeDevice:", ex.getMessage());
        }
    }

    /**
     * Maps a name to a family by prefix; the first match wins, so a longer prefix must stay ahead
     * of any shorter one that also matches it. Matching is case-sensitive. A null or empty
     * argument falls back to the saved name. If that is also empty, or no prefix matches, UNKNOWN
     * is returned.
     */
    public static Core.BTDeviceType getDeviceType(String strDeviceName) {
        Core.BTDeviceType deviceType = Core.BTDeviceType.UNKNOWN;

        try {
            // Callers pass "" to mean "the saved device", as getDTCCodes, getFirmwareVersion and
            // getMacAddress do.
            if (null == strDeviceName || strDeviceName.length() == 0)
                strDeviceName = getDeviceName();

            // Ordering examples: "BT_BLE_01" hits the AX test before the plain "BT" test, while
            // "BT-01" becomes ATBS. "PT40-9" is taken by PT40 before PT. "ELD3640M" becomes
            // LMU3640M before the ELD3640 test. "ELD 2500" becomes XIRGO_2500 only because of the
            // space in "ELD ".
            if (null != strDeviceName && strDeviceName.length() > 0) {

                // AX11 must come before AX, or "AX11-7" would be classed as AX.
                if (strDeviceName.startsWith("AX11"))
                    deviceType = Core.BTDeviceType.AX11;

                else if (strDeviceName.startsWith("AX") || strDeviceName.startsWith("BT_BLE"))
                    deviceType = Core.BTDeviceType.AX;

                else if (strDeviceName.startsWith("BT"))
                    deviceType = Core.BTDeviceType.ATBS;

                else if (strDeviceName.startsWith("RNBT") || strDeviceName.startsWith("VNA"))
                    deviceType = Core.BTDeviceType.VNA;

                else if (strDeviceName.startsWith("StarLink"))
                    deviceType = Core.BTDeviceType.STARTLINK;

                else if (strDeviceName.startsWith("GENX"))
                    deviceType = Core.BTDeviceType.GNX;

                else if (strDeviceName.startsWith("PT40"))
                    deviceType = Core.BTDeviceType.PT40;

                else if (strDeviceName.startsWith("PT") || strDeviceName.startsWith("HOS-Reporter"))
                    deviceType = Core.BTDeviceType.PT;

                else if (strDeviceName.startsWith("ELD3640M") || strDeviceName.startsWith("3640"))
                    deviceType = Core.BTDeviceType.LMU3640M;
                else if (strDeviceName.startsWith("APOLLOELD3640") || strDeviceName.startsWith("ELD3640"))
                    deviceType = Core.BTDeviceType.LMU3640;
                else if (strDeviceName.startsWith("LMU") || strDeviceName.startsWith("ApolloELD"))
                    deviceType = Core.BTDeviceType.LMU;

                else if (strDeviceName.startsWith("TR"))
                    deviceType = Core.BTDeviceType.LAIRD;

                else if (strDeviceName.startsWith("Syrus"))
                    deviceType = Core.BTDeviceType.SYRUS;

                else if (strDeviceName.startsWith("IOSiX"))
                    deviceType = Core.BTDeviceType.IOSIX;

                else if (strDeviceName.startsWith("FM3001"))
                    deviceType = Core.BTDeviceType.TELTONIKA;

                else if (strDeviceName.startsWith("AK"))
                    deviceType = Core.BTDeviceType.AK;

                else if (strDeviceName.startsWith("BlueLink"))
                    deviceType = Core.BTDeviceType.BLUE_LINK;

                else if (strDeviceName.startsWith("WQ"))
                    deviceType = Core.BTDeviceType.GEOMETRIS;

                else if (strDeviceName.startsWith("ELD4U"))
                    deviceType = Core.BTDeviceType.ELD4U;

                else if (strDeviceName.startsWith("HarpBT"))
                    deviceType = Core.BTDeviceType.HARPBT_XIRGO_6300;

                else if (strDeviceName.startsWith("ELD "))
                    deviceType = Core.BTDeviceType.XIRGO_2500;

                else if (strDeviceName.startsWith("Raven"))
                    deviceType = Core.BTDeviceType.RAVEN;

                else if (strDeviceName.startsWith("GX6"))
                    deviceType = Core.BTDeviceType.GX6;
            }
        } catch (Exception ex)
        {
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".getDeviceType(" + strDeviceName + "): ", ex.getMessage());
        }

        return deviceType;
    }

    /**
     * Every device-carrying branch ignores broadcasts without a device or an address. All of them
     * except ACL_DISCONNECTED also ignore devices without a name.
     */
    public final BroadcastReceiver bluetoothListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (null == btDevice) return;

                if (null == btDevice.getAddress() || btDevice.getAddress().length() == 0) return;
                if (null == btDevice.getName() || btDevice.getName().length() == 0) return;

                final String savedAddress = getDeviceAddress();
                // With a saved address, the match is by address; with none, it is an exact match
                // against the saved name. Example: saved address "" and saved name "" compare a
                // non-empty device name with "", which is false, so nothing auto-connects until a
                // device has been chosen.
                final boolean matchesSavedDevice = (null != savedAddress && savedAddress.length() > 0)
                        ? btDevice.getAddress().equals(savedAddress)
                        : btDevice.getName().equals(getDeviceName());

                if (matchesSavedDevice) {
                    // Caching the found device lets getDevice return it without resolving the
                    // address again.
                    deviceInfo = btDevice;

                    // connectDevice is posted to the main looper rather than called inside
                    // onReceive.
                    new Handler(MyApplication.GetAppContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Connect to the saved device once discovery finds it
                            connectDevice(btDevice);
                        }
                    });
                }

                // Regardless of the saved-device match, every recognised device is offered to
                // listeners. A TELTONIKA device counts only over classic transport, in line with
                // the classic-only handling in connectDevice.
                Core.BTDeviceType deviceType = getDeviceType(btDevice.getName());

                if (deviceType != Core.BTDeviceType.UNKNOWN &&
                        (deviceType != Core.BTDeviceType.TELTONIKA || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)) {

                    // The check stops repeated onDeviceFound calls when one scan reports the same
                    // device several times.
                    if (!devices.contains(btDevice)) {
                        devices.add(btDevice);
                        for (IBluetoothListener listener : listeners) {
                            listener.onDeviceFound(btDevice);
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Discovery start and finish go straight to listeners and leave the devices list
                // alone; only startDiscovery clears it.
                for (IBluetoothListener listener : listeners) {
                    listener.onDiscoveryStarted();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                for (IBluetoothListener listener : listeners) {
                    listener.onDiscoveryFinished();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra reads as BluetoothAdapter.ERROR. That is neither off state, so
                // only the listeners hear about it.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // GATT-style links are torn down before listeners learn of the shutdown.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)
                    closeGattBluetooth();

                for (IBluetoothListener listener : listeners) {
                    listener.onAdapterStateChanged(state);
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (null == btDevice) return;

                if (null == btDevice.getAddress() || btDevice.getAddress().length() == 0) return;
                if (null == btDevice.getName() || btDevice.getName().length() == 0) return;

                // The new name comes from EXTRA_NAME and may be null. The device must already
                // report a non-empty name to reach this point.
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                for (IBluetoothListener listener : listeners) {
                    listener.onNameChanged(btDevice, name);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (null == btDevice) return;

                if (null == btDevice.getAddress() || btDevice.getAddress().length() == 0) return;
                if (null == btDevice.getName() || btDevice.getName().length() == 0) return;

                // Only BOND_NONE and BOND_BONDED reach listeners; BOND_BONDING and a missing extra
                // (-1) fall through the switch.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                for (IBluetoothListener listener : listeners) {
                    switch (bondState) {
                        case BluetoothDevice.BOND_NONE:
                            listener.onDeviceUnbonded(btDevice);
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            listener.onDeviceBonded(btDevice);
                            break;
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("BT", BluetoothDevice.ACTION_ACL_CONNECTED);

                if (null == btDevice) return;

                if (null == btDevice.getAddress() || btDevice.getAddress().length() == 0) return;
                if (null == btDevice.getName() || btDevice.getName().length() == 0) return;

                // Only the saved device counts; other ACL links produce no driver call and no
                // callback.
                if (!btDevice.getAddress().equals(getDeviceAddress())) return;

                Core.BTDeviceType deviceType = getDeviceType(btDevice.getName());

                // The driver-level notification happens only once bonded: VNA over classic
                // transport, or ATBS over classic or dual transport. Listeners are told in every
                // case that passes the address check.
                if (deviceType == Core.BTDeviceType.VNA &&
                        btDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC && btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    VNABluetoothUtil.onDeviceConnected(btDevice);
                }
                else if (deviceType == Core.BTDeviceType.ATBS &&
                        (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) &&
                        btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    ATBSBluetoothClassicUtil.onDeviceConnected(btDevice);
                }

                for (IBluetoothListener listener : listeners) {
                    listener.onDeviceConnected(btDevice);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("BT", BluetoothDevice.ACTION_ACL_DISCONNECTED);

                if (null == btDevice) return;

                if (null == btDevice.getAddress() || btDevice.getAddress().length() == 0) return;
                // Unlike the connect branch, a nameless device still gets through here, so a
                // disconnect of the saved address is not skipped for lack of a name.
                if (!btDevice.getAddress().equals(getDeviceAddress())) return;

                // closeDevice runs before listeners are told. deviceInfo and the saved address
                // stay in place, so reconnectDevice can still target the device.
                closeDevice();

                for (IBluetoothListener listener : listeners) {
                    listener.onDeviceDisconnected(btDevice);
                }
            }
        }
    };

    /**
     * Registering the same listener twice has no effect.
     */
    public void addListener(IBluetoothListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(IBluetoothListener listener) {
        listeners.remove(listener);
    }

    /**
     * Example: setting the counter to 3 makes the next reconnectDevice call with the adapter on a
     * retry call.
     */
    public int getAttemptsToReconnect() {
        return attemptsToReconnect;
    }

    public void setAttemptsToReconnect(int attemptsToReconnect) {
        this.attemptsToReconnect = attemptsToReconnect;
    }

    /**
     * False when the phone has no Bluetooth adapter at all.
     */
    public final boolean isAdapterEnabled() {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public final boolean isDiscovering() {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isDiscovering();
    }

    /**
     * Clearing first lets every recognised device be reported again during the new scan. With no
     * adapter, the list is still cleared but no scan starts.
     */
    public final void startDiscovery() {
        devices.clear();
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }
    }

    /**
     * Cancelling keeps the devices list; only a later startDiscovery resets it.
     */
    public final void cancelDiscovery() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    /**
     * enable() only begins turning the adapter on. Completion arrives later as
     * ACTION_STATE_CHANGED.
     */
    public final void enableAdapter() {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    }

    /**
     * Closes the current link and resets the retry counter. With clearConnectionInfo, the saved
     * name and address are also erased from the cache and the persisted ELD record, so neither
     * reconnectDevice nor the discovery handler targets any device afterwards.
     */
    public final void disconnectDevice(boolean clearConnectionInfo) {
        try {

            attemptsToReconnect = 0;
            // This must run before the fields are cleared. Once the name is gone from both cache
            // and record, getDeviceType returns UNKNOWN and closeDevice returns without closing
            // anything.
            closeDevice();

            if (clearConnectionInfo) {
                deviceName = "";
                deviceAddress = "";
                MySingleton.getInstance().getEld().setDeviceName(deviceName);
                MySingleton.getInstance().getEld().setDeviceAddress(deviceAddress);
                EldBL.AddEld(MySingleton.getInstance().getEld());
            }

            // Dropping the resolved device makes the next getDevice resolve the saved address
            // again, or return null if the address was cleared.
            deviceInfo = null;
        }
        catch (Exception ex)
        { Utils.SendErrorToFirebaseCrashlytics( TAG + ".disconnectDevice(): ", ex.getMessage());
        }
    }

    /**
     * Saves the device as the ELD device, then starts a connection through its family's driver,
     * unless isDeviceConnected already reports a connection. A device with a null or empty address
     * is ignored, though the adapter-enable step has already run. Errors are reported and never
     * rethrown.
     */
    public final void connectDevice(BluetoothDevice device) {
        try {
            if (!isAdapterEnabled())
                enableAdapter();

            if (null == device || null == device.getAddress() || device.getAddress().length() <= 0) return;

            String address = device.getAddress();

            setDeviceAddress(address);
            // A nameless device keeps the previously saved name. Example: saved name "GENX-1" and
            // a device name of null leave the name as GENX-1, so the device is handled as GNX.
            if(null != device.getName() && device.getName().length() > 0) setDeviceName(device.getName());

            // If a connection is already reported, this call only updates the saved address and
            // name.
            if (!isDeviceConnected()) {
                Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

                if (deviceType == Core.BTDeviceType.ATBS)
                    ATBSBluetoothClassicUtil.connectDevice(address);

                else if (deviceType == Core.BTDeviceType.VNA) {
                    // As in closeDevice, any transport other than DEVICE_TYPE_CLASSIC goes to the
                    // GATT utility.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        VNABluetoothUtil.connectDevice(address);
                    }
                    else {
                        VNAGattBluetoothUtil.connectDevice(address);
                    }
                }

                else if (deviceType == Core.BTDeviceType.STARTLINK)
                    StarLinkGattBluetoothUtil.connectDevice(address);

                else if (deviceType == Core.BTDeviceType.GNX) {
                    // GATT and SDK drivers receive the BluetoothDevice itself, while the Util
                    // classes receive only the address string.
                    GNXGattBluetooth.getInstance().connect(device);
                }

                else if (deviceType == Core.BTDeviceType.AX) {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        AXBluetoothUtil.connectDevice(address);
                    }
                    else {
                        AXGattBluetooth.getInstance().connect(device);
                    }
                }

                else if (deviceType == Core.BTDeviceType.AX11)
                    AX11GattBluetooth.getInstance().connect(device);

                else if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
                    PTSdkDriver.getInstance().connectDevice(device);

                else if (deviceType == Core.BTDeviceType.LMU)
                    LMUBluetoothUtil.connectDevice(address);

                  else if (deviceType == Core.BTDeviceType.LMU3640)
                    LMU3640GattBluetooth.getInstance().connect(device);
                else if (deviceType == Core.BTDeviceType.LMU3640M)
                    LMU3640MGattBluetooth.getInstance().connect(device);

                else if (deviceType == Core.BTDeviceType.LAIRD)
                    LairdBluetoothUtil.connectDevice(address);

                else if (deviceType == Core.BTDeviceType.SYRUS)
                    SyrusGattBluetoothUtil.connectDevice(address);

                else if (deviceType == Core.BTDeviceType.IOSIX)
                {
                    IOSIXSdkDriver.getInstance().connectDevice(device);
                }

                else if (deviceType == Core.BTDeviceType.TELTONIKA) {
                    // A TELTONIKA device on any transport other than classic gets no connection
                    // attempt.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                        TeltonikaBluetoothClassicUtil.connectDevice(address);
                    }
                }

                else if (deviceType == Core.BTDeviceType.AK) {
                    AKGattBluetooth.getInstance().connect(device);
                }

                else if (deviceType == Core.BTDeviceType.KT) {
                    KTBluetoothUtil.connectDevice(address);
                }

                else if (deviceType == Core.BTDeviceType.BLUE_LINK) {
                    BlueLinkGattBluetooth.getInstance().connect(device);
                }

                else if (deviceType == Core.BTDeviceType.GEOMETRIS) {
                    GeometrisGattBluetooth.getInstance().connect(device);
                }

                else if (deviceType == Core.BTDeviceType.ELD4U) {
                    ELD4UGattBluetooth.getInstance().connect(device);
                }

                else if (deviceType == Core.BTDeviceType.HARPBT_XIRGO_6300) {
                    HarpBTGattBluetooth.getInstance().connect(device);
                }

                else if (deviceType == Core.BTDeviceType.XIRGO_2500) {
                    Xirgo2500GattBluetooth.getInstance().connect(device);
                }
                else if (deviceType == Core.BTDeviceType.RAVEN)
                    RavenSdkDriver.getInstance().connectDevice(device);


                else if (deviceType == Core.BTDeviceType.GX6) {
                    GX6GattBluetooth.getInstance().connect(device);
                }
            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".connectDevice: ", ex.getMessage());
        }
    }

    /**
     * The receiver calls this when the adapter turns off. It covers fewer families than
     * closeDevice. VNA always goes to the GATT utility whatever the transport, and AX always to
     * the GATT driver. PT, IOSIX, RAVEN, LMU, LAIRD, SYRUS, STARTLINK, TELTONIKA and KT are not
     * branched on and are left alone. It does nothing without a resolved device, and errors are
     * reported.
     */
    public static void closeGattBluetooth() {
       try {
           if (null == getDevice()) return;

           Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

           if (deviceType == Core.BTDeviceType.AK) {
               AKGattBluetooth.disconnectDevice();
           }

           else if (deviceType == Core.BTDeviceType.ATBS)
               ATBSBluetoothClassicUtil.disconnectDevice();

           else if (deviceType == Core.BTDeviceType.AX) {
               AXGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.AX11)
               AX11GattBluetooth.getInstance().disconnectDevice();

           else if (deviceType == Core.BTDeviceType.BLUE_LINK) {
               BlueLinkGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.ELD4U) {
               ELD4UGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.GEOMETRIS) {
               GeometrisGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.GNX) {
               GNXGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.GX6) {
               GX6GattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.HARPBT_XIRGO_6300) {
               HarpBTGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.XIRGO_2500) {
               Xirgo2500GattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.LMU3640) {
               LMU3640GattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.LMU3640M) {
               LMU3640MGattBluetooth.getInstance().disconnect();
           }

           else if (deviceType == Core.BTDeviceType.VNA)
               VNAGattBluetoothUtil.disconnectDevice();
       } catch (Exception ex) {
           Utils.SendErrorToFirebaseCrashlytics( TAG + ".closeDevice:", ex.getMessage());
       }
    }

    /**
     * Asks the saved family's driver whether it is connected. Returns false without a resolved
     * device, for UNKNOWN, for a TELTONIKA device that is not classic, for families not branched
     * on, and when a driver throws (the error is reported). VNA and AX choose the classic or GATT
     * driver by the device's transport, as connect and close do.
     */
    public final boolean isDeviceConnected() {
        boolean isConnected = false;

        try {
            final BluetoothDevice deviceInfo = getDevice();
            if (null == deviceInfo) return false;

            final Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

            if (deviceType == Core.BTDeviceType.UNKNOWN)
                isConnected = false;

            else if (deviceType == Core.BTDeviceType.ATBS)
                isConnected = ATBSBluetoothClassicUtil.isConnected();

            else if (deviceType == Core.BTDeviceType.VNA) {
                if (deviceInfo.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    isConnected = VNABluetoothUtil.isConnected();
                }
                else {
                    isConnected = VNAGattBluetoothUtil.isConnected();
                }
            }

            else if (deviceType == Core.BTDeviceType.STARTLINK)
                isConnected = StarLinkGattBluetoothUtil.isConnected();

            else if (deviceType == Core.BTDeviceType.GNX) {
                isConnected = GNXGattBluetooth.getInstance().isConnected();
            }
            else if (deviceType == Core.BTDeviceType.AX) {
                if (deviceInfo.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    isConnected = AXBluetoothUtil.isConnected();
                }
                else {
                    isConnected = AXGattBluetooth.getInstance().isConnected();
                }
            }

            else if (deviceType == Core.BTDeviceType.AX11)
                isConnected = AX11GattBluetooth.getInstance().isConnected();

            else if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
                isConnected = PTSdkDriver.getInstance().isConnected();

            else if (deviceType == Core.BTDeviceType.LMU)
                isConnected = LMUBluetoothUtil.isConnected();

            else if (deviceType == Core.BTDeviceType.LMU3640)
                isConnected = LMU3640GattBluetooth.getInstance().isConnected();
            else if (deviceType == Core.BTDeviceType.LMU3640M)
                isConnected = LMU3640MGattBluetooth.getInstance().isConnected();

            else if (deviceType == Core.BTDeviceType.LAIRD)
                isConnected = LairdBluetoothUtil.isConnected();

            else if (deviceType == Core.BTDeviceType.SYRUS)
                isConnected = SyrusGattBluetoothUtil.isConnected();

            else if (deviceType == Core.BTDeviceType.IOSIX)
                isConnected = IOSIXSdkDriver.getInstance().isConnected();

            else if (deviceType == Core.BTDeviceType.TELTONIKA) {
                if (deviceInfo.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    isConnected = TeltonikaBluetoothClassicUtil.isConnected();
                }
            }

            else if (deviceType == Core.BTDeviceType.AK) {
                isConnected = AKGattBluetooth.getInstance().isConnected();
            }

            else if (deviceType == Core.BTDeviceType.KT) {
                isConnected = KTBluetoothUtil.isConnected();
            }

            else if (deviceType == Core.BTDeviceType.BLUE_LINK) {
                isConnected = BlueLinkGattBluetooth.getInstance().isConnected();
            }

            else if (deviceType == Core.BTDeviceType.GEOMETRIS) {
                isConnected = GeometrisGattBluetooth.getInstance().isConnected();
            }

            else if (deviceType == Core.BTDeviceType.ELD4U) {
                isConnected = ELD4UGattBluetooth.getInstance().isConnected();
            }

            else if (deviceType == Core.BTDeviceType.HARPBT_XIRGO_6300) {
                isConnected = HarpBTGattBluetooth.getInstance().isConnected();
            }

            else if (deviceType == Core.BTDeviceType.XIRGO_2500) {
                isConnected = Xirgo2500GattBluetooth.getInstance().isConnected();
            }
            else if (deviceType == Core.BTDeviceType.RAVEN)
                isConnected = RavenSdkDriver.getInstance().isConnected();

            else if (deviceType == Core.BTDeviceType.GX6) {
                isConnected = GX6GattBluetooth.getInstance().isConnected();
            }

        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".isDeviceConnected(): ", ex.getMessage());
        }

        return isConnected;
    }

    /**
     * Requests diagnostic trouble codes from the drivers that provide them. deviceSupportsDTC
     * lists the same six types, so the two must change together. AX always uses the GATT driver
     * here, even for a classic device. Nothing happens without a resolved device, and driver
     * exceptions propagate to the caller.
     */
    public void getDTCCodes()
    {
        final BluetoothDevice deviceInfo = getDevice();
        if (null == deviceInfo) return;

        final Core.BTDeviceType deviceType = getDeviceType("");

        if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
            PTSdkDriver.getInstance().getDTCCodes();

        else if (deviceType == Core.BTDeviceType.IOSIX)
            IOSIXSdkDriver.getInstance().getDTCCodes();

        else if (deviceType == Core.BTDeviceType.AX)
            AXGattBluetooth.getInstance().getDTCCodes();

        else if (deviceType == Core.BTDeviceType.AX11)
            AX11GattBluetooth.getInstance().getDTCCodes();

        else if (deviceType == Core.BTDeviceType.GNX) {
            GNXGattBluetooth.getInstance().getDTCCodes();
        }
    }

    /**
     * A pure name check: true for PT, PT40, IOSIX, GNX, AX and AX11, even when no device is
     * resolved or connected.
     */
    public boolean deviceSupportsDTC() {
        final Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

        return deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40 ||
                deviceType == Core.BTDeviceType.IOSIX ||
                deviceType == Core.BTDeviceType.GNX || deviceType == Core.BTDeviceType.AX || deviceType == Core.BTDeviceType.AX11;
    }

    /**
     * Only the PT and IOSIX drivers are asked; every other family, PT40 included, gets false.
     * Exceptions are logged to Logcat and also give false.
     */
    public boolean isUpgradeFirmwareAvailable() {
        boolean available = false;

        try
        {
            final Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

            if (deviceType == Core.BTDeviceType.PT)
                available = PTSdkDriver.getInstance().isUpgradeFirmwareAvailable();

            else if (deviceType == Core.BTDeviceType.IOSIX)
                available = IOSIXSdkDriver.getInstance().isUpgradeFirmwareAvailable();
        }
        catch (Exception ex)
        { Log.e("Exception", String.valueOf(ex.getMessage()));
        }

        return available;
    }

    /**
     * Also a name check only: PT, PT40 and IOSIX count as upgradeable. Whether an update actually
     * exists is a separate question for isUpgradeFirmwareAvailable.
     */
    public boolean isDeviceUpgradeable() {
        final Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

        return deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.IOSIX ||
                deviceType == Core.BTDeviceType.PT40;
    }

    /**
     * PT and PT40 both go through PTSdkDriver, and IOSIX goes through its own driver. Any other
     * family does nothing, and exceptions are dropped without reporting.
     */
    public void upgradeFirmware()
    {
        try
        {
            final Core.BTDeviceType deviceType = getDeviceType(getDeviceName());

            if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
                PTSdkDriver.getInstance().upgradeFirmware();

            else if (deviceType == Core.BTDeviceType.IOSIX)
                IOSIXSdkDriver.getInstance().upgradeFirmware();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the driver-reported version for PT, PT40, IOSIX and RAVEN. It returns "" for any
     * other family, or when a driver throws, since that exception is ignored.
     */
    public String getFirmwareVersion() {
        String firmwareVersion = "";
        try
        {
            final Core.BTDeviceType deviceType = getDeviceType("");

            if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
                firmwareVersion = PTSdkDriver.getInstance().getFirmwareVersion();

            else if (deviceType == Core.BTDeviceType.IOSIX)
                firmwareVersion = IOSIXSdkDriver.getInstance().getFirmwareVersion();

            else if(deviceType == Core.BTDeviceType.RAVEN)
                firmwareVersion = RavenSdkDriver.getInstance().getFirmwareVersion();
        }
        catch (Exception ignored) {}
        return firmwareVersion;
    }

    /**
     * PT and PT40 return the driver's serial number instead of the Bluetooth address. Other
     * families return the resolved device's address, and "" means no resolved device.
     */
    public String getMacAddress() {
        final BluetoothDevice deviceInfo = getDevice();
        if (null == deviceInfo) return "";

        final Core.BTDeviceType deviceType = getDeviceType("");

        if (deviceType == Core.BTDeviceType.PT || deviceType == Core.BTDeviceType.PT40)
            return PTSdkDriver.getInstance().getSerialNumber();

        return deviceInfo.getAddress();
    }

    /**
     * A call made while the adapter is off only asks to enable it and is not counted. Otherwise
     * each call adds one to attemptsToReconnect. Example: starting from 0, calls one to three
     * raise it to 3 with no retry. Call four reaches 4, resets it to 0, and retries if the saved
     * device is resolved, not connected, and of a known family.
     */
    public final void reconnectDevice() {
        try {
            if (!isAdapterEnabled())
                enableAdapter();
            else {
                attemptsToReconnect++;

                final BluetoothDevice deviceInfo = getDevice();
                // The connection state is read once, before any retry, so the ATBS step below sees
                // the state from the start of this call.
                boolean isConnected = isDeviceConnected();

                String address = getDeviceAddress();

                // Only retry the connection every fourth call
                if (attemptsToReconnect >= 4) {
                    attemptsToReconnect = 0;

                    if (!isConnected && null != address && address.length() > 0 && null != deviceInfo) {
                        // The device's own name is used. When it is null or empty, getDeviceType
                        // falls back to the saved name, so a nameless cached device can still be
                        // recognised.
                        Core.BTDeviceType deviceType = getDeviceType(deviceInfo.getName());

                        if (deviceType != Core.BTDeviceType.UNKNOWN) {
                            // GNX devices and nameless devices are reached through discovery
                            // instead: the ACTION_FOUND branch matches the saved address and posts
                            // connectDevice once the device is seen.
                            if (deviceType == Core.BTDeviceType.GNX || null == deviceInfo.getName() || deviceInfo.getName().length() == 0)
                                startDiscovery();
                            else
                                connectDevice(deviceInfo);
                        }
                    }
                }

                // While a saved ATBS device is connected, each counted call hands it to
                // ATBSBluetoothClassicUtil.onDeviceConnected again, not only every fourth call.
                if(isConnected && null != address && address.length() > 0 && null != deviceInfo) {
                    Core.BTDeviceType deviceType = getDeviceType("");

                    if (deviceType == Core.BTDeviceType.ATBS) {
                        ATBSBluetoothClassicUtil.onDeviceConnected(deviceInfo);
                    }
                }

            }
        } catch (Exception ex) {
            Utils.SendErrorToFirebaseCrashlytics( TAG + ".reconnectDevice(): ", ex.getMessage());
        }
    }

}
