/*
 * Runs once the Gecko runtime resolves and asks its WebExtension controller to ensure the
 * extension at resourceUri with this id is built in. The ensureBuiltIn result is not awaited; this
 * listener completes at once.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebExtensionController;

class BuiltInExtensionListener implements GeckoResult.OnValueListener<GeckoRuntime, Void> {
  final String resourceUri;
  final String id;
  BuiltInExtensionListener(String resourceUri, String id) {
    this.resourceUri = resourceUri;
    this.id = id;
  }
  @Override
  public GeckoResult<Void> onValue(GeckoRuntime runtime) {
    WebExtensionController controller = runtime.getWebExtensionController();
    controller.ensureBuiltIn(resourceUri, id);
    return GeckoResult.fromValue(null);
  }
}
