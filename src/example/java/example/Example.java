// The short example: plays Unity's part, as the game would call the plug-in, under Robolectric.
package example;

import android.app.Activity;
import com.meltatia.webview.gecko.GeckoWebView;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    // The plug-in finds its context through UnityPlayer.currentActivity, so a started activity
    // must be set before any other call.
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // Sends Android log lines to standard output so they can be read.
    ShadowLog.stream = System.out;
    // Returns null on success or an error message; density can only change before the runtime
    // exists.
    String densityError = GeckoWebView.setPixelDensity(2f);
    System.out.println("Example: pixel density 2 " + (densityError == null ? "set" : densityError));
    GeckoWebView.setLocales(new String[] {"en-US", "de-DE"});
    GeckoWebView.setConsoleOutputEnabled(true);
    GeckoWebView.getGeckoRuntime(runtime -> System.out.println("Example: the runtime is ready: " + runtime));
    try {
      // When the constructor refuses, for example on an expired trial, it throws, and only its
      // message is printed.
      new GeckoWebView("WebViewPrefab", 1, 800, 600, false, false, false, (url, session) -> System.out.println("Example: popup " + url), null);
      System.out.println("Example: the webview was created");
    } catch (Exception e) {
      System.out.println("Example: " + e.getMessage());
    }
  }
}
