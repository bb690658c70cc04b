// Stand-in for GeckoView's GeckoRuntime (the browser engine can't be had here): the started engine, with
// its settings, extensions and storage.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.Log;
import java.util.Arrays;

public class GeckoRuntime {
  private final GeckoRuntimeSettings settings;
  private final WebExtensionController webExtensionController;
  private final StorageController storageController = new StorageController();

  private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
    this.settings = settings;
    this.webExtensionController = new WebExtensionController(context);
  }

  /**
   * Only logs and keeps the settings; GeckoView starts the engine process here.
   */
  public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
    Log.i("GeckoView", "GeckoRuntime started: config " + settings.configFilePath + ", density " + settings.displayDensityOverride + ", locales " + Arrays.toString(settings.locales));
    return new GeckoRuntime(context, settings);
  }

  public GeckoRuntimeSettings getSettings() {
    return settings;
  }

  public WebExtensionController getWebExtensionController() {
    return webExtensionController;
  }

  public StorageController getStorageController() {
    return storageController;
  }
}
