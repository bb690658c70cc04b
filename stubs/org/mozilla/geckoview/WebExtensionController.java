// Stand-in for GeckoView's WebExtensionController (the browser engine can't be had here): installs a
// built-in extension when the app's assets hold its manifest.json.
package org.mozilla.geckoview;

import android.content.Context;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;

public class WebExtensionController {
  private static final String ASSETS = "resource://android/assets/";
  private final Context context;

  WebExtensionController(Context context) {
    this.context = context;
  }

  public GeckoResult<WebExtension> installBuiltIn(String uri) {
    return ensureBuiltIn(uri, null);
  }

  public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
    String folder = uri.startsWith(ASSETS) ? uri.substring(ASSETS.length()) : uri;
    // Only checks that manifest.json opens and never reads it, so installBuiltIn gives a null id,
    // whereas GeckoView loads the extension itself.
    try (InputStream manifest = context.getAssets().open(folder + (folder.endsWith("/") ? "" : "/") + "manifest.json")) {
      Log.i("GeckoView", "WebExtension installed: " + uri);
      return GeckoResult.fromValue(new WebExtension(uri, id));
    } catch (IOException e) {
      Log.e("GeckoView", "WebExtension not installed: " + uri + ": " + e);
      return GeckoResult.fromException(e);
    }
  }
}
