/*
 * Clears every kind of stored data through the runtime's storage controller once the runtime
 * resolves, for GeckoWebView.clearAllData, without waiting for the clear to finish.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.StorageController;

class StorageClearListener implements GeckoResult.OnValueListener<GeckoRuntime, Void> {
  @Override
  public GeckoResult<Void> onValue(GeckoRuntime runtime) {
    runtime.getStorageController().clearData(StorageController.ClearFlags.ALL);
    return GeckoResult.fromValue(null);
  }
}
