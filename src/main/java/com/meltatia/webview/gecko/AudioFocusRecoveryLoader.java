/*
 * Loads a tiny inline HTML page into the given session that starts a Web Audio oscillator, and is
 * chained by GeckoWebView.restoreAudioFocus onto the shared session. It returns a completed null
 * result at once and does not wait for the page.
 */
package com.meltatia.webview.gecko;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

class AudioFocusRecoveryLoader implements GeckoResult.OnValueListener<GeckoSession, Void> {
  @Override
  public GeckoResult<Void> onValue(GeckoSession session) {
    // The page plays a 10 Hz sine wave through a gain of 0.001 and stores the AudioContext on
    // window, so the context stays referenced after the script ends.
    session.load(new GeckoSession.Loader().data("<body><script>" + "const context = new AudioContext();" + "const oscillator = context.createOscillator();" + "oscillator.type = 'sine';" + "oscillator.frequency.setValueAtTime(10, context.currentTime);" + "const volume = context.createGain();" + "oscillator.connect(volume);" + "volume.connect(context.destination);" + "volume.gain.value = 0.001;" + "oscillator.start();" + "window.context = context;" + "</script></body>", "text/html"));
    return GeckoResult.fromValue(null);
  }
}
