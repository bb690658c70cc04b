package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;

class StorageClearListener implements GeckoResult.OnValueListener<GeckoRuntime, Void> {
  @Override
  public GeckoResult<Void> onValue(GeckoRuntime runtime) {
    // 512 clears all stored data.
    runtime.getStorageController().clearData(512L);
    return GeckoResult.fromValue(null);
  }
}
