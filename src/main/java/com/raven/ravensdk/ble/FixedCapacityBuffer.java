/*
 * Appends each write into a buffer of fixed capacity and returns true once it is exactly full;
 * writing past capacity throws BufferOverflowException.
 */
package com.raven.ravensdk.ble;

import java.nio.ByteBuffer;

final class FixedCapacityBuffer implements ByteSink {
  private ByteBuffer buffer;

  @Override
  public final ByteBuffer getBuffer() {
    return buffer;
  }

  @Override
  public final boolean write(byte[] aData) {
    buffer.put(aData);
    return buffer.position() == buffer.capacity();
  }

  public FixedCapacityBuffer(int aCapacity) {
    super();
    buffer = ByteBuffer.allocate(aCapacity);
  }
}
