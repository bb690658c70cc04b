// Stand-in for GeckoWebView's native library, which can't be had here: a Robolectric shadow of its
// native methods, registered in robolectric.properties. The trial check stays in force.
package com.meltatia.nativestub;

import android.hardware.HardwareBuffer;
import com.meltatia.webview.gecko.GeckoWebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeckoWebView.class)
public class ShadowGeckoWebView {
  // The trial has always expired.
  @Implementation
  protected static boolean iet(String licenseKey) {
    return true;
  }

  // The hidden value stays hidden.
  @Implementation
  protected static String gtifvs(String licenseKey) {
    return "";
  }

  // The GPU image's handle: the buffer's size, width in the high half, height in the low half.
  @Implementation
  protected static long createVulkanImage(Object hardwareBuffer) {
    HardwareBuffer buffer = (HardwareBuffer) hardwareBuffer;
    return ((long) buffer.getWidth() << 32) | buffer.getHeight();
  }
}
