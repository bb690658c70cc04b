// Stand-in for GeckoView's StorageController (the browser engine can't be had here): logs and keeps what
// it was asked to clear.
package org.mozilla.geckoview;

import android.util.Log;

public class StorageController {
  public static class ClearFlags {
    public static final long ALL = 512L;
  }

  public long clearedFlags;

  /**
   * Returns a completed result without clearing any data.
   */
  public GeckoResult<Void> clearData(long flags) {
    clearedFlags = flags;
    Log.i("GeckoView", "StorageController.clearData " + flags);
    return GeckoResult.fromValue(null);
  }
}
