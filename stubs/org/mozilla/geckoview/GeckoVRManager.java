// Stand-in for GeckoView's GeckoVRManager (the browser engine can't be had here): keeps the XR context.
package org.mozilla.geckoview;

import android.util.Log;

public class GeckoVRManager {
  public static long externalContext;

  /**
   * Only records and logs the pointer, and nothing reaches an engine.
   */
  public static void setExternalContext(long context) {
    externalContext = context;
    Log.i("GeckoView", "GeckoVRManager.setExternalContext " + context);
  }
}
