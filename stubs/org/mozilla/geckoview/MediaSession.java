// Stand-in for GeckoView's MediaSession (the browser engine can't be had here): a page's media, whose
// muting it logs and keeps.
package org.mozilla.geckoview;

import android.util.Log;

public class MediaSession {
  private final boolean active;
  public boolean muted;

  public MediaSession(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * Records the flag only, and no page audio changes.
   */
  public void muteAudio(boolean mute) {
    muted = mute;
    Log.i("GeckoView", "MediaSession.muteAudio " + mute);
  }

  /**
   * GeckoView's version also carries source, duration and track counts.
   */
  public static class ElementMetadata {
    public final long width;
    public final long height;

    public ElementMetadata(long width, long height) {
      this.width = width;
      this.height = height;
    }
  }

  public interface Delegate {
    void onActivated(GeckoSession session, MediaSession mediaSession);

    void onDeactivated(GeckoSession session, MediaSession mediaSession);

    void onPause(GeckoSession session, MediaSession mediaSession);

    void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled, ElementMetadata meta);
  }
}
