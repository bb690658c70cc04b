// Stand-in for GeckoView's GeckoRuntimeSettings (the browser engine can't be had here): keeps and logs
// the runtime's settings.
package org.mozilla.geckoview;

import android.util.Log;
import java.util.Arrays;

public class GeckoRuntimeSettings implements Cloneable {
  public String configFilePath;
  public float displayDensityOverride;
  public boolean aboutConfigEnabled;
  public boolean consoleOutput;
  public boolean debugLogging;
  public boolean enterpriseRootsEnabled;
  public boolean remoteDebuggingEnabled;
  public String[] locales;

  /**
   * These setters only store and log; in GeckoView they change the running engine's settings.
   */
  public GeckoRuntimeSettings setLocales(String[] locales) {
    this.locales = locales;
    Log.i("GeckoView", "GeckoRuntimeSettings.setLocales " + Arrays.toString(locales));
    return this;
  }

  public GeckoRuntimeSettings setConsoleOutputEnabled(boolean enabled) {
    consoleOutput = enabled;
    Log.i("GeckoView", "GeckoRuntimeSettings.setConsoleOutputEnabled " + enabled);
    return this;
  }

  public GeckoRuntimeSettings setEnterpriseRootsEnabled(boolean enabled) {
    enterpriseRootsEnabled = enabled;
    Log.i("GeckoView", "GeckoRuntimeSettings.setEnterpriseRootsEnabled " + enabled);
    return this;
  }

  public GeckoRuntimeSettings setRemoteDebuggingEnabled(boolean enabled) {
    remoteDebuggingEnabled = enabled;
    Log.i("GeckoView", "GeckoRuntimeSettings.setRemoteDebuggingEnabled " + enabled);
    return this;
  }

  public static class Builder {
    private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

    public Builder configFilePath(String path) {
      settings.configFilePath = path;
      return this;
    }

    public Builder displayDensityOverride(float density) {
      settings.displayDensityOverride = density;
      return this;
    }

    public Builder aboutConfigEnabled(boolean enabled) {
      settings.aboutConfigEnabled = enabled;
      return this;
    }

    public Builder consoleOutput(boolean enabled) {
      settings.consoleOutput = enabled;
      return this;
    }

    public Builder debugLogging(boolean enabled) {
      settings.debugLogging = enabled;
      return this;
    }

    public Builder enterpriseRootsEnabled(boolean enabled) {
      settings.enterpriseRootsEnabled = enabled;
      return this;
    }

    public Builder remoteDebuggingEnabled(boolean enabled) {
      settings.remoteDebuggingEnabled = enabled;
      return this;
    }

    public GeckoRuntimeSettings build() {
      try {
        return (GeckoRuntimeSettings) settings.clone();
      } catch (CloneNotSupportedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
