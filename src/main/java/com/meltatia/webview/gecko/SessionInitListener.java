/*
 * Finishes GeckoWebView setup once the runtime exists: opens the session unless one was supplied,
 * routes extension messages to the owner, binds a display to the current surface, registers the
 * instance and notifies Unity.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;

class SessionInitListener implements GeckoResult.OnValueListener<GeckoRuntime, Void> {
  final boolean sessionProvided;
  final GeckoWebView owner;

  SessionInitListener(GeckoWebView owner, boolean sessionProvided) {
    this.owner = owner;

    this.sessionProvided = sessionProvided;
  }

  @Override
  public GeckoResult<Void> onValue(GeckoRuntime runtime) {

    if (!this.sessionProvided) {
      owner.session.open(runtime);
    }

    owner.session
        .getWebExtensionController()
        .setMessageDelegate(GeckoWebView.webExtension, owner, "meltatia.browserAgent");

    owner.display = owner.session.acquireDisplay();
    owner.refreshDisplaySurface();

    // Adding here means instances only ever holds views whose session and display are ready.
    GeckoWebView.instances.add(owner);

    owner.sendUnityMessage("HandleInitFinished", "");

    return GeckoResult.fromValue(null);
  }
}
