/*
 * Sends one byte message at a time over two GATT characteristics. sendMessage writes the total
 * length to the message characteristic, and each write completion the owner passes to
 * onWriteComplete pushes the next chunk from a ChunkSender to the chunk characteristic. When the
 * sender has no bytes left, its callback gets 0; if a chunk cannot be queued, or the channel is
 * closed mid-send, it gets -1. pendingSend is the shared state: sendMessage sets it, and
 * completion, failure, cancelCurrentSend or close clear it, so only one send can hold it.
 */
package com.raven.ravensdk.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.UUID;

public class CharacteristicChannelOut {
  public static interface SendCallback {
    public abstract void onResult(int aError);
  }

  /**
   * Slices a message into chunks of at most chunkSize bytes and reports the outcome to its
   * callback at most once, since complete and cancel clear the callback after calling it.
   */
  public static final class ChunkSender implements Disposable {
    @NonNull
    private ByteBuffer buffer;
    private final int totalLength;
    private final int chunkSize;
    @Nullable
    private SendCallback callback;

    public ChunkSender(@NonNull byte[] aMessage, int aChunkSize, @Nullable SendCallback aCallback) {
      super();
      buffer = ByteBuffer.wrap(aMessage);
      totalLength = aMessage.length;
      chunkSize = aChunkSize;
      callback = aCallback;
    }

    public final void cancel() {
      if (callback != null) {
        callback.onResult(-1);
        callback = null;
      }
    }

    public final int getTotalLength() {
      return totalLength;
    }

    public final boolean hasMoreChunks() {
      return buffer.hasRemaining();
    }

    public final byte[] nextChunk() {
      // For a 300-byte message and chunkSize 128, successive calls return 128, 128 and 44 bytes,
      // after which hasMoreChunks is false.
      byte[] chunk = new byte[Math.min(chunkSize, buffer.remaining())];
      buffer.get(chunk);
      return chunk;
    }

    @Override
    public final void dispose() {
      // Drops the callback without reporting, so later complete or cancel calls do nothing.
      callback = null;
    }

    public final void complete() {
      if (callback != null) {
        callback.onResult(0);
        callback = null;
      }
    }
  }

  public static interface Disposable {
    public abstract void dispose();
  }

  private final String channelName;
  private final BluetoothGatt gatt;
  private final BluetoothGattCharacteristic chunkCharacteristic;
  private final BluetoothGattCharacteristic messageCharacteristic;
  private final int chunkSize;
  private boolean closed;
  private ChunkSender pendingSend;

  public CharacteristicChannelOut(
      BluetoothGatt aGatt,
      BluetoothGattCharacteristic aChunkCharacteristic,
      BluetoothGattCharacteristic aMessageCharacteristic,
      int aChunkSize,
      String aChannelName) {
    super();
    gatt = aGatt;
    chunkCharacteristic = aChunkCharacteristic;
    messageCharacteristic = aMessageCharacteristic;
    chunkSize = aChunkSize;
    channelName = aChannelName;
  }

  /**
   * Completion on either characteristic advances the send, so the length write's completion
   * triggers the first chunk. An empty message completes with 0 as soon as the length write
   * finishes, since no chunk remains. Writes on other characteristics, or with nothing pending,
   * are ignored.
   */
  public final void onWriteComplete(BluetoothGattCharacteristic characteristic) {
    if (pendingSend != null) {
      boolean writeSuccessful;

      if (characteristic.getUuid().equals(chunkCharacteristic.getUuid())) {
        ChunkSender sender = pendingSend;
        if (sender.hasMoreChunks()) {
          byte[] chunk = sender.nextChunk();
          chunkCharacteristic.setValue(chunk);
          writeSuccessful = gatt.writeCharacteristic(chunkCharacteristic);
        } else {
          pendingSend = null;
          sender.complete();
          return;
        }

      } else if (characteristic.getUuid().equals(messageCharacteristic.getUuid())) {
        ChunkSender sender = pendingSend;
        if (sender.hasMoreChunks()) {
          byte[] chunk = sender.nextChunk();
          chunkCharacteristic.setValue(chunk);
          writeSuccessful = gatt.writeCharacteristic(chunkCharacteristic);
        } else {
          pendingSend = null;
          sender.complete();
          return;
        }
      } else {
        return;
      }

      // A false return means the write was not queued, so no further completion will arrive to
      // advance this send.
      if (!writeSuccessful) {
        ChunkSender sender = pendingSend;
        pendingSend = null;
        sender.cancel();
      }
    }
  }

  /**
   * Clears the pending send without invoking its callback, unlike close, and reports whether one
   * was in progress.
   */
  public boolean cancelCurrentSend() {
    boolean wasBusy = pendingSend != null;
    pendingSend = null;
    return wasBusy;
  }

  public void close() {
    closed = true;
    if (pendingSend != null) {
      pendingSend.cancel();
      pendingSend = null;
    }
  }

  public boolean handlesCharacteristic(BluetoothGattCharacteristic characteristic) {
    UUID uuid = characteristic.getUuid();
    return chunkCharacteristic.getUuid().equals(uuid) || messageCharacteristic.getUuid().equals(uuid);
  }

  public boolean isBusy() {
    return pendingSend != null;
  }

  public boolean isClosed() {
    return closed;
  }

  public String name() {
    return channelName;
  }

  @SuppressLint("MissingPermission")
  public boolean sendMessage(byte[] aMessage, SendCallback aCallback) {
    if (isClosed()) {
      throw new IllegalStateException("attempt to call sendMessage on closed Channel");
    }

    if (pendingSend != null) {
      throw new IllegalStateException("already sending a message");
    }

    ChunkSender sender = new ChunkSender(aMessage, chunkSize, aCallback);

    pendingSend = sender;

    // FORMAT_UINT32: the length is written as 4 little-endian bytes at offset 0. For
    // example, 300 becomes 2C 01 00 00.
    messageCharacteristic.setValue(sender.getTotalLength(), BluetoothGattCharacteristic.FORMAT_UINT32, 0);
    // A length write that cannot be queued leaves nothing pending; the caller reports the failure.
    if (!gatt.writeCharacteristic(messageCharacteristic)) {
      pendingSend = null;
      return false;
    }
    return true;
  }
}
