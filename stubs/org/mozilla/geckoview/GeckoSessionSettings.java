// Stand-in for GeckoView's GeckoSessionSettings (the browser engine can't be had here): keeps and logs a
// session's settings.
package org.mozilla.geckoview;

import android.util.Log;

/**
 * Settings are read from public fields here, where GeckoView's class offers getters, and each
 * setter also writes a line to the Android log.
 */
public class GeckoSessionSettings implements Cloneable {
  public static final int USER_AGENT_MODE_MOBILE = 0;
  public static final int USER_AGENT_MODE_DESKTOP = 1;

  public boolean usePrivateMode;
  public int userAgentMode;
  public String userAgentOverride;
  public boolean suspendMediaWhenInactive;

  public void setUserAgentMode(int mode) {
    userAgentMode = mode;
    Log.i("GeckoView", "GeckoSessionSettings.setUserAgentMode " + mode);
  }

  public void setUserAgentOverride(String userAgent) {
    userAgentOverride = userAgent;
    Log.i("GeckoView", "GeckoSessionSettings.setUserAgentOverride " + userAgent);
  }

  public static class Builder {
    private final GeckoSessionSettings settings = new GeckoSessionSettings();

    public Builder usePrivateMode(boolean enabled) {
      settings.usePrivateMode = enabled;
      return this;
    }

    public Builder userAgentMode(int mode) {
      settings.userAgentMode = mode;
      return this;
    }

    public Builder userAgentOverride(String userAgent) {
      settings.userAgentOverride = userAgent;
      return this;
    }

    public Builder suspendMediaWhenInactive(boolean enabled) {
      settings.suspendMediaWhenInactive = enabled;
      return this;
    }

    public GeckoSessionSettings build() {
      try {
        return (GeckoSessionSettings) settings.clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
