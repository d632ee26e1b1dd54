/*
 * Each write replaces the buffer with a wrap of the given array and always reports completion.
 */
package com.raven.ravensdk.ble;

import java.nio.ByteBuffer;

final class WrappingBuffer implements ByteSink {
  private ByteBuffer buffer;

  @Override
  public final ByteBuffer getBuffer() {
    return buffer;
  }

  @Override
  public final boolean write(byte[] data) {
    buffer = ByteBuffer.wrap(data);
    return true;
  }

  public WrappingBuffer() {}
}
