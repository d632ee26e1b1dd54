/*
 * Keeps one Android GATT client link to a given device and routes every characteristic read and
 * write through a single background Handler thread, so only one operation is outstanding at a
 * time. connect starts the link. The GATT callbacks then walk it through service discovery and an
 * MTU request to connectionReady, which builds the seven channels and reports CONNECTED.
 * Notifications and the public send methods become Request messages. The handler holds one request
 * as pending, re-queues the rest, and clears it when a channel listener posts BLE_OP_COMPLETE.
 * Read and write callbacks restart a five-second timeout, and repeated timeouts or an adapter
 * switched off tear the link down through disconnect and dispose.
 */
package com.raven.ravensdk.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.raven.ravensdk.util.Logger;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Create, connect, then dispose. Because dispose clears gatt, connect may run again on the same
 * object, reusing the handler thread started in the constructor.
 */
public class BleConnection {

    /**
     * These methods are called directly from GATT callbacks, the handler thread, the broadcast
     * receiver or channel listeners, and are not posted to one thread. Implementations must
     * therefore cope with calls from more than one thread.
     */
    public interface Callbacks {
        void onConnectionStatusUpdate(LinkState newStatus);

        void onLiveRecord(ByteBuffer data);
        void onDtc(ByteBuffer data);
        void onUnassignedRecord(ByteBuffer data);
        void onUnassignedTrip(ByteBuffer data);

        /**
         * result is whatever the out channel hands to its SendCallback. When the handler cannot
         * even start the write, it is RESULT_ERROR.
         */
        void onSendRecordRequestComplete(int result);
        void onSendTripRequestComplete(int result);

        int RESULT_SUCCESS = 0;
        int RESULT_ERROR = -1;
    }

    /**
     * What codes for ReadWriteHandler messages. The two REQ codes carry a Request in obj and go to
     * the back of the queue. The other three carry nothing and are always posted at the front.
     */
    private static final int BLE_REQ_WRITE = 0x00;
    private static final int BLE_REQ_READ = 0x01;
    private static final int BLE_OP_COMPLETE = 0x02;
    private static final int BLE_OP_FAILED = 0x03;
    private static final int BLE_OP_UPDATE = 0x04;

    /**
     * Used for writes as well as reads. Each started operation, and each read or write callback,
     * gives the link 5000 ms before TimeoutTask reports a failure.
     */
    private static final int BLE_READ_TIMEOUT = 5*1000;

    /**
     * Looked up in the service named by serviceUuid. Each channel pairs a data characteristic with
     * a control one, and for the ready channel the write UUID takes the data role and the notify
     * UUID the control role.
     */
    private static final UUID readyWriteUuid = UUID.fromString("b891eead-64d8-468e-bccb-97a7287a08ea");
    private static final UUID readyNotifyUuid = UUID.fromString("9598b97f-020c-4235-8963-60a6dd6ffae5");
    private static final UUID liveRecordDataUuid = UUID.fromString("c608fd9f-3b6d-4a18-b956-85842892c6d3");
    private static final UUID liveRecordControlUuid = UUID.fromString("af157e6f-d976-4eb9-936d-8886c9eb4f98");
    private static final UUID dtcDataUuid = UUID.fromString("5e8825b3-0d49-42a0-9789-801e1653c143");
    private static final UUID dtcControlUuid = UUID.fromString("5efb4871-db6b-44f6-9558-a27c5792b7e7");
    private static final UUID unassignedRecordDataUuid = UUID.fromString("0f548cf8-1f40-42d6-af58-855c8be6b4cd");
    private static final UUID unassignedRecordControlUuid = UUID.fromString("2e584280-9a3f-4dae-ab0a-a6c1c294564a");
    private static final UUID unassignedTripDataUuid = UUID.fromString("6d2a2b4b-829b-4901-b01e-c063cb92e8f7");
    private static final UUID unassignedTripControlUuid = UUID.fromString("2e19e331-f4ce-4bbf-9610-6652676c2f7f");
    private static final UUID tripRecordRequestDataUuid = UUID.fromString("376b8104-b4ce-4d78-93a2-b5ae4ddb9130");
    private static final UUID tripRecordRequestControlUuid = UUID.fromString("9a612383-a865-4208-abfb-91a66c349f02");
    private static final UUID tripListRequestDataUuid = UUID.fromString("55db6c71-2205-4ba1-b8c0-1b8f3133e726");
    private static final UUID tripListRequestControlUuid = UUID.fromString("e92927c9-ef9c-4761-810e-1af299fc85e1");

    /**
     * Registered in connect and unregistered in dispose. intentFilter lets only adapter state
     * changes through.
     */
    private final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);
    private final IntentFilter intentFilter;
    private final Logger logger = Logger.getInstance();

    private final BluetoothDevice device;
    private final UUID serviceUuid;
    private final Callbacks callbacks;

    private Context context;
    /**
     * Non-null from connect until dispose. connect refuses to run while it is set, and dispose
     * uses it to decide whether close and unregistering still need doing.
     */
    private BluetoothGatt gatt;

    /**
     * Null until connectionReady builds them. The GATT callbacks test incoming characteristics
     * against these in a fixed order.
     */
    private CharacteristicChannelIn liveRecordChannel;
    private CharacteristicChannelIn dtcChannel;
    private CharacteristicChannelIn unassignedRecordChannel;
    private CharacteristicChannelIn unassignedTripChannel;

    /**
     * Built in connectionReady with mtu-3 as the payload size of each write.
     */
    private CharacteristicChannelOut tripRecordRequestChannel;
    private CharacteristicChannelOut tripListRequestChannel;
    private CharacteristicChannelOut readyChannel;

    /**
     * Starts null, becomes CONNECTED in connectionReady, ERROR in failConnection and DISCONNECTED
     * in dispose.
     */
    private LinkState status;

    /**
     * Started once in the constructor and kept across connect and dispose cycles.
     */
    private HandlerThread handlerThread;
    private ReadWriteHandler handler;

    /**
     * 23 is the default Bluetooth LE ATT MTU. The constructor may raise it, and onMtuChanged
     * replaces it with the negotiated value on success.
     */
    private int mtu = 23;

    /**
     * The private constructor limits subclasses to the two nested ones, so the handler can rely on
     * isWriteRequest to pick the right message code when re-queueing.
     */
    public abstract static class Request {
        private Request() {}

        public abstract boolean isWriteRequest();
    }

    public static final class WriteRequest extends Request {
        public final byte[] data;
        public final CharacteristicChannelOut channel;
        public final CharacteristicChannelOut.SendCallback listener;

        public WriteRequest(byte[] data, CharacteristicChannelOut channel, CharacteristicChannelOut.SendCallback listener) {
            // Copies the caller's array, so later changes to it do not alter a request that is
            // still waiting in the queue.
            this.data = data.clone();
            this.channel = channel;
            this.listener = listener;
        }

        @Override
        public final boolean isWriteRequest() {
            return true;
        }
    }

    public static final class ReadRequest extends Request {
        public final CharacteristicChannelIn channel;
        public final BluetoothGatt gatt;
        public final BluetoothGattCharacteristic characteristic;

        /**
         * gatt and characteristic are captured in onCharacteristicChanged so the handler can start
         * the read later on its own thread.
         */
        public ReadRequest(CharacteristicChannelIn channel, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            this.channel = channel;
            this.gatt = gatt;
            this.characteristic = characteristic;
        }

        @Override
        public final boolean isWriteRequest() {
            return false;
        }
    }

    /**
     * Runs on handlerThread. pendingRequest is only touched in handleMessage, so at most one read
     * or write sits between its start and its BLE_OP_COMPLETE or BLE_OP_FAILED.
     */
    public final class ReadWriteHandler extends Handler {
        public ReadWriteHandler(Looper looper) {
            super(looper);
        }

        private Request pendingRequest = null;
        /**
         * A cancelled java.util.Timer cannot schedule again, which is why every new timeout builds
         * a fresh Timer.
         */
        private Timer timer = new Timer();
        /**
         * Counts failures since the last BLE_OP_COMPLETE, and only that message resets it.
         */
        private int failureCount = 0;

        /**
         * Runs on the Timer's own thread, so it only posts BLE_OP_FAILED. Putting it at the front
         * of the queue means the failure is handled before any request waiting behind it.
         */
        public final class TimeoutTask extends TimerTask {
            private ReadWriteHandler handler;

            public TimeoutTask(ReadWriteHandler parent) {
                handler = parent;
            }

            @Override
            public final void run() {
                logger.e("BleConnection.ReadWriteHandler", "Operation timed out, re-queueing!");
                Message timeoutMessage = handler.obtainMessage(BLE_OP_FAILED);
                handler.sendMessageAtFrontOfQueue(timeoutMessage);
            }
        }

        /**
         * Serialises GATT work. A request starts only when nothing is pending. Completion, failure
         * and refresh messages then clear, retry or extend the pending one.
         */
        @Override
        public final void handleMessage(Message msg) {
            String operationType, logTag = "BleConnection.ReadWriteHandler";

            switch (msg.what) {
                case BLE_REQ_WRITE:
                    WriteRequest writeRequest = (WriteRequest) msg.obj;
                    operationType = "write";
                    logger.v(logTag, String.format("Received write request for: %s", writeRequest.channel.name()));

                    // Another operation is still in flight, so this request goes to the back of
                    // the queue and is looked at again after everything ahead of it. With the 100
                    // ms sleep below, a lone waiting request is rechecked about ten times a
                    // second.
                    if (pendingRequest != null) {
                        logger.v(logTag, "BLE operation already pending, re-queueing");

                        msg = obtainMessage(BLE_REQ_WRITE, writeRequest);
                        msg.sendToTarget();
                        break;
                    }

                    // The deadline starts before the send, so a write whose callbacks never arrive
                    // still ends in BLE_OP_FAILED after 5000 ms.
                    timer = new Timer();
                    timer.schedule(new TimeoutTask(this), BLE_READ_TIMEOUT);

                    // A refused send records no pending request. The listeners built in this class
                    // answer RESULT_ERROR by posting BLE_OP_COMPLETE, which cancels the timer just
                    // started.
                    if (!writeRequest.channel.sendMessage(writeRequest.data, writeRequest.listener)) {
                        writeRequest.listener.onResult(Callbacks.RESULT_ERROR);
                    } else {
                        logger.v(logTag, String.format("%s request sent: %s", operationType, writeRequest.channel.name()));
                        pendingRequest = writeRequest;
                    }
                    break;
                case BLE_REQ_READ:
                    ReadRequest readRequest = (ReadRequest) msg.obj;
                    operationType = "read";
                    logger.v(logTag, String.format("Received write request for: %s", readRequest.channel.name()));

                    if (pendingRequest != null) {
                        logger.v(logTag, "BLE operation already pending, re-queueing");

                        msg = obtainMessage(BLE_REQ_READ, readRequest);
                        msg.sendToTarget();
                        break;
                    }

                    // The read is recorded as pending right after beginRead, and its timeout is
                    // renewed by onCharacteristicRead and cleared by the channel listener's
                    // BLE_OP_COMPLETE.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimeoutTask(this), BLE_READ_TIMEOUT);

                    readRequest.channel.beginRead(readRequest.gatt, readRequest.characteristic);
                    logger.v(logTag, String.format("%s request sent: %s", operationType, readRequest.channel.name()));
                    pendingRequest = readRequest;
                    break;
                // Posted at the front by every channel listener and once by connect. Clearing
                // pendingRequest lets the next queued request start. Removing BLE_OP_UPDATE stops
                // a refresh still in the queue from rearming the timer after the operation has
                // ended.
                case BLE_OP_COMPLETE:
                    logger.v(logTag, "Received operation success event");
                    pendingRequest = null;
                    timer.cancel();
                    failureCount = 0;
                    handler.removeMessages(BLE_OP_UPDATE);
                    break;
                // Reached from TimeoutTask. Any refresh still queued is dropped so it cannot
                // restart the timer for the operation that just failed.
                case BLE_OP_FAILED:
                    logger.v(logTag, "Received operation failed event");
                    timer.cancel();
                    failureCount += 1;
                    handler.removeMessages(BLE_OP_UPDATE);

                    // restart everything if connection is broken
                    if (failureCount > 5) {
                        // Worked count: timeouts one to five each re-queue the pending request,
                        // and the sixth in a row without a BLE_OP_COMPLETE lands here. dispose
                        // then empties the queue and, if the link was not already DISCONNECTED or
                        // ERROR, reports DISCONNECTED.
                        logger.e(logTag, "Max failures exceeded, restarting connection");
                        disconnect();
                        dispose();
                        break;
                    }

                    // A timeout can arrive after a refused write, when nothing is pending. The
                    // failure still counted above, but there is nothing to retry.
                    if (pendingRequest == null) {
                        break;
                    }

                    // No retry is queued unless the link is CONNECTED.
                    if (status != LinkState.CONNECTED) {
                        break;
                    }

                    logger.v(logTag, "Re-queuing message!");

                    // Clearing pendingRequest first lets the re-queued request pass the pending
                    // check when it comes back around. It goes to the back, so requests already
                    // waiting may run before it.
                    Request prevRequest = pendingRequest;
                    pendingRequest = null;

                    if (prevRequest.isWriteRequest()) {
                        msg = obtainMessage(BLE_REQ_WRITE, prevRequest);
                    } else {
                        msg = obtainMessage(BLE_REQ_READ, prevRequest);
                    }
                    msg.sendToTarget();
                    break;
                // Sent at the front from the read and write callbacks. It restarts the 5000 ms
                // deadline, so a transfer made of several reads or writes fails only when one step
                // stalls, not when the whole takes longer.
                case BLE_OP_UPDATE:
                    logger.v(logTag, "Received operation refresh timer event");
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimeoutTask(this), BLE_READ_TIMEOUT);
                    break;
                default:
                    logger.e(logTag, String.format("Unhandled message code: %d", msg.what));
                    break;
            }

            // Every message, re-queues included, holds the handler thread for 100 ms. This spaces
            // successive GATT operations and slows the re-queue loop.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.w(logTag, "Sleep on ReadWriteHandler interrupted!");
            }
        }
    }

    public static final class BluetoothStateReceiver extends BroadcastReceiver {
        private final Logger logger = Logger.getInstance();
        private BleConnection connection;

        public BluetoothStateReceiver(BleConnection connection) {
            this.connection = connection;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Anything but an adapter state change, including a null intent, is ignored.
            final String action = intent != null ? intent.getAction() : null;
            String stateName;

            if (action == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                return;
            }

            // A missing extra reads as 0, which matches none of the four adapter states below, so
            // it is only logged.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    stateName = "OFF";
                    break;
                case BluetoothAdapter.STATE_ON:
                    stateName = "ON";
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    stateName = "TURNING_OFF";
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    stateName = "TURNING_ON";
                    break;
                default:
                    stateName = "Unknown state (" + state + ")";
            }

            String logTag = "BTAdapterStateRec";
            logger.v(logTag, String.format("Bluetooth adapter state changed to %s", stateName));

            // Only the fully off state tears the link down. TURNING_OFF is just logged.
            if (state == BluetoothAdapter.STATE_OFF) {
                logger.i(logTag, "setting BleConnection Status to DISCONNECTED because Bluetooth turned off");
                connection.disconnect();
                connection.dispose();
            }
        }
    }

    /**
     * Used only for log text. 133 is matched by its number since no named constant is used for it
     * here. Any other unlisted code comes back as "Unknown Status" followed by the number.
     */
    public static String gattStatusToString(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "SUCCESS";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case 133:
                return "GENERIC_GATT_ERROR_133";
            default:
                return "Unknown Status " + status;
        }
    }

    //region Callbacks

    private final CharacteristicChannelIn.MessageListener liveRecordListener = data -> {
        // Each in-channel listener posts BLE_OP_COMPLETE at the front before handing data on. The
        // completion is therefore queued ahead of any request the callback itself sends.
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        BleConnection.this.callbacks.onLiveRecord(data);
    };
    private final CharacteristicChannelIn.MessageListener dtcListener = data -> {
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        BleConnection.this.callbacks.onDtc(data);
    };
    private final CharacteristicChannelIn.MessageListener unassignedRecordListener = data -> {
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        BleConnection.this.callbacks.onUnassignedRecord(data);
    };
    private final CharacteristicChannelIn.MessageListener unassignedTripListener = data -> {
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        BleConnection.this.callbacks.onUnassignedTrip(data);
    };

    /**
     * The result is forwarded unchanged, and the handler is told the operation ended in both
     * cases, so a failed write is not retried by the timeout path.
     */
    private final CharacteristicChannelOut.SendCallback recordRequestListener = result -> {
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        BleConnection.this.callbacks.onSendRecordRequestComplete(result);
    };

    private final CharacteristicChannelOut.SendCallback tripListRequestListener = result -> {
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        BleConnection.this.callbacks.onSendTripRequestComplete(result);
    };

    /**
     * No caller callback exists for the ready write. Only the handler learns that the operation
     * ended, and the log line is written whatever result arrives.
     */
    private final CharacteristicChannelOut.SendCallback readyListener = result -> {
        Message msg = handler.obtainMessage(BLE_OP_COMPLETE);
        handler.sendMessageAtFrontOfQueue(msg);
        logger.v("BleConnection", "BleConnection ready packet sent successfully!");
    };

    /**
     * GATT callbacks arrive on a thread other than handlerThread. They report read and write
     * progress to the handler through messages, but call dispose, failConnection and
     * connectionReady directly.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            String newStateName;
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    newStateName = "Connected";
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    newStateName = "Disconnected";
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    newStateName = "Connecting";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    newStateName = "Disconnecting";
                    break;
                default:
                    newStateName = "Unknown State: " + newState;
            }

            String logTag = "BluetoothGattCallback";
            logger.d(logTag, String.format("BleConnection.onConnectionStateChange %s", newStateName));

            // The setup chain starts here: connected leads to service discovery, then to
            // requestMtu, then to connectionReady. Disconnected releases everything through
            // dispose, which reports DISCONNECTED unless the status is already final.
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    dispose();
                    break;
            }
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            logger.i("BluetoothGattCallback", String.format("BleConnection.onMtuChanged %d %s", mtu, gattStatusToString(status)));

            // On a failed negotiation mtu keeps its current value. connectionReady runs in both
            // cases, so the channels are still built.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BleConnection.this.mtu = mtu;
            }
            connectionReady();
        }

        @SuppressLint("MissingPermission")
        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            logger.d("BluetoothGattCallback", String.format("BleConnection.onServicesDiscovered %s", gattStatusToString(status)));

            if (status != BluetoothGatt.GATT_SUCCESS) {
                logger.e("BluetoothGattCallback", "BleConnection.onServicesDiscovered called with error. Failing.");
                failConnection();
                return;
            }

            // Requests the constructor's value, which is 23 unless a larger one was given. The
            // answer arrives in onMtuChanged, which continues the setup.
            gatt.requestMtu(mtu);
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            logger.v("BluetoothGattCallback", String.format("BleConnection.onCharacteristicRead %s %s", characteristic.getUuid(), gattStatusToString(status)));

            // A non-success read status marks the whole link ERROR and empties the handler queue
            // instead of retrying the read.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                logger.e("BluetoothGattCallback", String.format("BleConnection.onCharacteristicRead reporting %s", gattStatusToString(status)));
                failConnection();
                return;
            }

            CharacteristicChannelIn channel;
            // BLE_OP_UPDATE is posted before the result reaches the channel, so the deadline is
            // renewed first. A characteristic that belongs to no in channel is ignored, which
            // leaves any pending read to time out.
            if (liveRecordChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = liveRecordChannel;
            } else if (dtcChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = dtcChannel;
            } else if (unassignedRecordChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = unassignedRecordChannel;
            } else if (unassignedTripChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = unassignedTripChannel;
            } else {
                return;
            }

            channel.handleReadResult(gatt, characteristic);
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            logger.v("BluetoothGattCallback", String.format("BleConnection.onCharacteristicWrite %s %s", characteristic.getUuid(), gattStatusToString(status)));

            if (status != BluetoothGatt.GATT_SUCCESS) {
                logger.e("BluetoothGattCallback", String.format("BleConnection.onCharacteristicWrite reporting %s", gattStatusToString(status)));
                failConnection();
                return;
            }

            CharacteristicChannelOut channel;

            // Write callbacks only renew the deadline and pass the event on. The operation counts
            // as finished when the channel calls the SendCallback given to sendMessage, which
            // posts BLE_OP_COMPLETE.
            if (tripRecordRequestChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = tripRecordRequestChannel;
            } else if (tripListRequestChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = tripListRequestChannel;
            } else if (readyChannel.handlesCharacteristic(characteristic)) {
                Message msg = handler.obtainMessage(BLE_OP_UPDATE);
                handler.sendMessageAtFrontOfQueue(msg);
                channel = readyChannel;
            } else {
                return;
            }

            channel.onWriteComplete(characteristic);
        }
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            logger.v("BluetoothGattCallback", String.format("BleConnection.onCharacteristicChanged %s", characteristic.getUuid()));

            ReadRequest readRequest;
            // The notified value is not passed on here. The notification becomes a ReadRequest, so
            // the read starts on the handler thread once no other operation is pending.
            if (liveRecordChannel.handlesCharacteristic(characteristic)) {
                readRequest = new ReadRequest(liveRecordChannel, gatt, characteristic);
            } else if (dtcChannel.handlesCharacteristic(characteristic)) {
                readRequest = new ReadRequest(dtcChannel, gatt, characteristic);
            } else if (unassignedRecordChannel.handlesCharacteristic(characteristic)) {
                readRequest = new ReadRequest(unassignedRecordChannel, gatt, characteristic);
            } else  if (unassignedTripChannel.handlesCharacteristic(characteristic)) {
                readRequest = new ReadRequest(unassignedTripChannel, gatt, characteristic);
            } else {
                logger.e("BluetoothGattCallback", String.format("Unhandled characteristic!"));
                return;
            }

            // sendToTarget places the read at the back of the queue, behind any requests already
            // waiting.
            Message msg = handler.obtainMessage(BLE_REQ_READ, readRequest);
            msg.sendToTarget();

        }
    };
    //endregion

    public BleConnection(BluetoothDevice bluetoothDevice, Context ctx, UUID uuid, Callbacks callbackListener, int mtu) {
        // Starts the handler thread immediately, so each instance owns a live thread from
        // construction. An mtu below 23 is ignored: a value of 20 leaves 23, while 247 is stored
        // and requested as given.
        this.context = ctx;

        this.device = bluetoothDevice;
        this.intentFilter = new IntentFilter();
        this.serviceUuid = uuid;
        this.callbacks = callbackListener;

        if(mtu >= 23){
            this.mtu = mtu;
        }

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        handlerThread = new HandlerThread("ravenBLEThread");
        handlerThread.start();

        handler = new ReadWriteHandler(handlerThread.getLooper());
    }

    /**
     * gatt is set here and cleared only by dispose, so a second call before dispose throws
     * IllegalStateException. autoConnect is false, making this a direct connection attempt to the
     * device.
     */
    @SuppressLint("MissingPermission")
    public void connect() {
        if (gatt != null) {
            throw new IllegalStateException("cannot connect BleConnection more than once");
        }
        // A new link starts with no operation pending, no timeout running and no failure counted,
        // whatever the last one left when it was torn down.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(BLE_OP_COMPLETE));
        gatt = device.connectGatt(context, false, gattCallback);

        // The adapter receiver is registered only after a gatt exists, so dispose can key its
        // unregistering on gatt.
        context.registerReceiver(stateReceiver, intentFilter);
    }
    /**
     * Only asks the stack to drop the link. Cleanup follows in dispose, either from
     * onConnectionStateChange or when the callers in this class call it directly.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        if(gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Can run more than once, because each step checks for null or for a status that is already
     * final. status starts null, so a dispose before CONNECTED is reached still reports
     * DISCONNECTED once, while after failConnection no further update is sent.
     */
    @SuppressLint("MissingPermission")
    public void dispose() {
        // Nulling gatt lets connect be called again and makes repeated dispose calls skip the
        // close and the unregistering of the receiver registered in connect.
        if (gatt != null) {
            gatt.close();
            gatt = null;
            context.unregisterReceiver(stateReceiver);
        }

        if (liveRecordChannel != null) {
            liveRecordChannel.close();
        }
        if(dtcChannel != null) {
            dtcChannel.close();
        }
        if (unassignedRecordChannel != null) {
            unassignedRecordChannel.close();
        }
        if (unassignedTripChannel != null) {
            unassignedTripChannel.close();
        }
        if (tripRecordRequestChannel != null) {
            tripRecordRequestChannel.close();
        }
        if (tripListRequestChannel != null) {
            tripListRequestChannel.close();
        }
        if (readyChannel != null) {
            readyChannel.close();
        }
        // Clearing every handler message discards the queued requests and the pending timeout or
        // refresh messages of the link that just ended.
        if (status != LinkState.DISCONNECTED && status != LinkState.ERROR) {
            this.status = LinkState.DISCONNECTED;
            handler.removeCallbacksAndMessages(null);
            callbacks.onConnectionStatusUpdate(LinkState.DISCONNECTED);
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public LinkState getStatus() {
        return status;
    }

    public boolean isConnected() {
        return status == LinkState.CONNECTED;
    }

    /**
     * Queued like any other write. readyChannel exists only after connectionReady, so this belongs
     * after CONNECTED has been reported.
     */
    public void sendReadyRequest() {
        byte[] data = {0x01};
        logger.i("BleConnection", "Sending ready message");

        WriteRequest readyReq = new WriteRequest(data, readyChannel, readyListener);
        Message msg = handler.obtainMessage(BLE_REQ_WRITE, readyReq);
        msg.sendToTarget();
    }

    /**
     * data is copied when the request is built, and the outcome arrives through
     * onSendRecordRequestComplete once the handler has run the write.
     */
    public void sendRecordRequest(byte[] data) {
        WriteRequest recordRequest = new WriteRequest(data, tripRecordRequestChannel, recordRequestListener);
        Message msg = handler.obtainMessage(BLE_REQ_WRITE, recordRequest);
        msg.sendToTarget();
    }

    /**
     * Same path as sendRecordRequest, but on the trip list channel, with the outcome reported
     * through onSendTripRequestComplete.
     */
    public void sendTripListRequest(byte[] data) {
        WriteRequest tripListRequest = new WriteRequest(data, tripListRequestChannel, tripListRequestListener);
        Message msg = handler.obtainMessage(BLE_REQ_WRITE, tripListRequest);
        msg.sendToTarget();
    }

    /**
     * Called from onMtuChanged whatever the negotiation outcome. A missing service ends in ERROR
     * with no channels built. Out channels get mtu-3 bytes per write because the ATT header takes
     * three: the default 23 gives 20, and a negotiated 185 gives 182.
     */
    @SuppressLint("MissingPermission")
    private void connectionReady() {
        logger.d("BluetoothGattCallback", "connectionReady");

        BluetoothGattService eldService = gatt.getService(serviceUuid);
        if (eldService == null) {
            failConnection();
            return;
        }

        BluetoothGattCharacteristic liveRecordData = eldService.getCharacteristic(liveRecordDataUuid);
        BluetoothGattCharacteristic liveRecordControl = eldService.getCharacteristic(liveRecordControlUuid);
        liveRecordChannel = new CharacteristicChannelIn(gatt, liveRecordData, liveRecordControl, "eldLiveRecordChannel");
        liveRecordChannel.setMessageReceivedListener(liveRecordListener);
        logger.d("BluetoothGattCallback", String.format("connectionReady: live record channel = %s", liveRecordChannel));

        BluetoothGattCharacteristic dtcData = eldService.getCharacteristic(dtcDataUuid);
        BluetoothGattCharacteristic dtcControl = eldService.getCharacteristic(dtcControlUuid);
        dtcChannel = new CharacteristicChannelIn(gatt, dtcData, dtcControl, "eldDtcChannel");
        dtcChannel.setMessageReceivedListener(dtcListener);
        logger.d("BluetoothGattCallback", String.format("connectionReady: dtc channel = %s", dtcChannel));

        BluetoothGattCharacteristic udRecordData = eldService.getCharacteristic(unassignedRecordDataUuid);
        BluetoothGattCharacteristic udRecordControl = eldService.getCharacteristic(unassignedRecordControlUuid);
        unassignedRecordChannel = new CharacteristicChannelIn(gatt, udRecordData, udRecordControl, "eldUnassignedRecordChannel");
        unassignedRecordChannel.setMessageReceivedListener(unassignedRecordListener);
        logger.d("BluetoothGattCallback", String.format("connectionReady: ud record channel = %s", unassignedRecordChannel));

        BluetoothGattCharacteristic udTripData = eldService.getCharacteristic(unassignedTripDataUuid);
        BluetoothGattCharacteristic udTripControl = eldService.getCharacteristic(unassignedTripControlUuid);
        unassignedTripChannel = new CharacteristicChannelIn(gatt, udTripData, udTripControl, "eldUnassignedTripChannel");
        unassignedTripChannel.setMessageReceivedListener(unassignedTripListener);
        logger.d("BluetoothGattCallback", String.format("connectionReady: ud trip channel = %s", unassignedTripChannel));

        BluetoothGattCharacteristic recordRequestData = eldService.getCharacteristic(tripRecordRequestDataUuid);
        BluetoothGattCharacteristic recordRequestControl = eldService.getCharacteristic(tripRecordRequestControlUuid);
        tripRecordRequestChannel = new CharacteristicChannelOut(gatt, recordRequestData, recordRequestControl, mtu-3, "eldTripRecordRequestChannel");
        logger.d("BluetoothGattCallback", String.format("connectionReady: record request channel = %s", tripRecordRequestChannel));
        BluetoothGattCharacteristic tripListRequestData = eldService.getCharacteristic(tripListRequestDataUuid);
        BluetoothGattCharacteristic tripListRequestControl = eldService.getCharacteristic(tripListRequestControlUuid);
        tripListRequestChannel = new CharacteristicChannelOut(gatt, tripListRequestData, tripListRequestControl, mtu-3, "eldTripListRequestChannel");
        logger.d("BluetoothGattCallback", String.format("connectionReady: trip request channel = %s", tripListRequestChannel));

        BluetoothGattCharacteristic readyData = eldService.getCharacteristic(readyWriteUuid);
        BluetoothGattCharacteristic readyControl = eldService.getCharacteristic(readyNotifyUuid);
        readyChannel = new CharacteristicChannelOut(gatt, readyData, readyControl, mtu-3, "eldReadyChannel");
        logger.d("BluetoothGattCallback", String.format("connectionReady: ready channel = %s", readyChannel));

        // CONNECTED is set only after all seven channels exist, and BLE_OP_FAILED re-queues
        // requests only in this state.
        this.status = LinkState.CONNECTED;
        callbacks.onConnectionStatusUpdate(status);
    }

    /**
     * Marks ERROR and empties the handler queue, but leaves gatt open. The gatt object and the
     * receiver stay until dispose.
     */
    private void failConnection() {
        this.status = LinkState.ERROR;
        handler.removeCallbacksAndMessages(null);
        callbacks.onConnectionStatusUpdate(LinkState.ERROR);
    }
}
