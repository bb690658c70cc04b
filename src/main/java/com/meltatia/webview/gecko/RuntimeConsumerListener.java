/*
 * Hands the resolved GeckoRuntime to a caller's Consumer, which lets GeckoWebView.getGeckoRuntime
 * expose the lazily created runtime, then completes with null.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;

class RuntimeConsumerListener implements GeckoResult.OnValueListener<GeckoRuntime, Void> {
  final Consumer callback;
  RuntimeConsumerListener(Consumer callback) {
    this.callback = callback;
  }
  @Override
  public GeckoResult<Void> onValue(GeckoRuntime geckoRuntime) {
    this.callback.accept(geckoRuntime);
    return GeckoResult.fromValue(null);
  }
}
