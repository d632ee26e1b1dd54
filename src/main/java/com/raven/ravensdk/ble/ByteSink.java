/*
 * Collects written byte arrays into a ByteBuffer exposed by getBuffer.
 */
package com.raven.ravensdk.ble;

import java.nio.ByteBuffer;

interface ByteSink {
  public abstract ByteBuffer getBuffer();

  public abstract boolean write(byte[] data);
}
