/*
 * Receives messages from a peripheral over a pair of GATT characteristics, one carrying data and
 * one announcing a length. A change notification goes to beginRead, which picks a ByteSink and
 * reads the data characteristic: a WrappingBuffer for a data notification, or a
 * FixedCapacityBuffer sized from a length notification. Each read result goes to handleReadResult,
 * which feeds the bytes to the sink and reads again until the sink reports the message complete,
 * then passes the buffer to the MessageListener. beginRead must come before handleReadResult for
 * each message, because without a sink the result is only logged.
 */
package com.raven.ravensdk.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.raven.ravensdk.util.Logger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class CharacteristicChannelIn {
    public interface MessageListener {
        void onMessage(ByteBuffer payload);
    }

    private final Logger logger = Logger.getInstance();

    private final BluetoothGattCharacteristic dataCharacteristic;
    private final BluetoothGattCharacteristic lengthCharacteristic;
    private final String name;
    private MessageListener messageListener;

    /**
     * Sink for the message being read; null between messages and after an overflow.
     */
    private ByteSink messageStrategy;

    private boolean closed;

    @SuppressLint("MissingPermission")
    public CharacteristicChannelIn(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic dataCharacteristic,
        BluetoothGattCharacteristic lengthCharacteristic,
        String name
    ) {
        this.dataCharacteristic = dataCharacteristic;
        this.lengthCharacteristic = lengthCharacteristic;
        this.name = name;

        // Enables local notification delivery for both characteristics; on Android this call alone
        // does not write the peer's CCC descriptor.
        gatt.setCharacteristicNotification(dataCharacteristic, true);
        gatt.setCharacteristicNotification(lengthCharacteristic, true);
    }

    /**
     * Marks the channel closed and drops the listener; notifications stay enabled on the GATT.
     */
    public final void close() {
        closed = true;
        messageListener = null;
    }

    @SuppressLint("MissingPermission")
    public final void beginRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        logger.v("CharacteristicChannelIn", String.format("onCharacteristicChanged %s", uuid));

        if (uuid.equals(this.dataCharacteristic.getUuid())) {
            logger.v("CharacteristicChannelIn", "using single read strategy");
            this.messageStrategy = new WrappingBuffer();
            if (!gatt.readCharacteristic(this.dataCharacteristic)) {
                logger.e("CharacteristicChannelIn", String.format("characteristic read failed! (%s)", uuid));
            } else {
                logger.v("CharacteristicChannelIn", String.format("characteristic read success! (%s)", uuid));
            }
            return;
        }

        if (uuid.equals(this.lengthCharacteristic.getUuid())) {
            // The length is a 4-byte unsigned value at offset 0, which getIntValue reads
            // little-endian; for example, bytes 00 02 00 00 give 512. A value above
            // Integer.MAX_VALUE comes back negative and takes the empty-message path.
            int readLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            logger.v("CharacteristicChannelIn", String.format("using multi read strategy. readLength=%d", readLength));
            // A length of zero delivers an empty buffer at once, without reading the data
            // characteristic.
            if (readLength <= 0) {
                ByteBuffer buf = ByteBuffer.allocate(0);
                messageListener.onMessage(buf);
                return;
            }
            // A length notification replaces any sink left from an unfinished message.
            this.messageStrategy = new FixedCapacityBuffer(readLength);
            if (!gatt.readCharacteristic(this.dataCharacteristic)) {
                logger.e("CharacteristicChannelIn", String.format("characteristic read failed! (%s)", uuid));
            } else {
                logger.v("CharacteristicChannelIn", String.format("characteristic read success! (%s)", uuid));
            }
        }
    }

    @SuppressLint("MissingPermission")
    public final void handleReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Read results for any other characteristic are ignored here.
        if (!this.dataCharacteristic.getUuid().equals(characteristic.getUuid())) {
            return;
        }

        if (this.messageStrategy != null) {
            boolean messageComplete;
            try {
                // An overflow means the data exceeded the sink. The partial message is dropped,
                // and later read results are only logged until beginRead sets a new sink.
                messageComplete = this.messageStrategy.write(characteristic.getValue());
            } catch (BufferOverflowException e) {
                logger.e("onCharacteristicRead",  String.format("BleConnection read more bytes than expected %s", e.getMessage()));
                this.messageStrategy = null;
                return;
            }

            if (!messageComplete) {
                // The message is not complete yet, so the same characteristic is read again; a
                // message larger than one read value is built up over repeated reads.
                gatt.readCharacteristic(characteristic);
                return;
            } else {
                ByteBuffer payload = messageStrategy.getBuffer();
                messageListener.onMessage(payload);
                this.messageStrategy = null;
            }
        } else {
            logger.e("onCharacteristicRead", "BleConnection.onCharacteristicRead no message strategy!");
        }
    }

    /**
     * Lets the caller route notifications and read results to the channel that owns the
     * characteristic.
     */
    public boolean handlesCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        return this.dataCharacteristic.getUuid().equals(uuid) || this.lengthCharacteristic.getUuid().equals(uuid);
    }

    public boolean isClosed() {
        return this.closed;
    }

    public String name() {
        return this.name;
    }

    public void setMessageReceivedListener(MessageListener callback) {
        this.messageListener = callback;
    }
}
