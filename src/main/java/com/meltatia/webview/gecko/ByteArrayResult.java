/*
 * Holds the bytes a capture hands its callback; empty when nothing was captured.
 */
package com.meltatia.webview.gecko;

public class ByteArrayResult {
  public final byte[] bytes;
  public ByteArrayResult(byte[] bytes) {
    this.bytes = bytes;
  }
}
