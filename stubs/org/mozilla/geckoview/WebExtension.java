// Stand-in for GeckoView's WebExtension (the browser engine can't be had here): an installed extension,
// the ports that its scripts open, and a session's delegate for them.
package org.mozilla.geckoview;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class WebExtension {
  public final String location;
  public final String id;

  public WebExtension(String location, String id) {
    this.location = location;
    this.id = id;
  }

  public interface MessageDelegate {
    void onConnect(Port port);
  }

  public interface PortDelegate {
    void onPortMessage(Object message, Port port);

    void onDisconnect(Port port);
  }

  public static class MessageSender {
    private final boolean topLevel;

    public MessageSender(boolean topLevel) {
      this.topLevel = topLevel;
    }

    public boolean isTopLevel() {
      return topLevel;
    }
  }

  public static class Port {
    public final MessageSender sender;
    public PortDelegate delegate;
    public final List<Object> posted = new ArrayList<>();

    public Port(MessageSender sender) {
      this.sender = sender;
    }

    public void setDelegate(PortDelegate delegate) {
      this.delegate = delegate;
    }

    /**
     * Takes any object and only appends it to posted and logs it, while GeckoView's Port takes a
     * JSONObject and sends it to the extension.
     */
    public void postMessage(Object message) {
      posted.add(message);
      Log.i("GeckoView", "Port.postMessage " + message);
    }
  }

  public static class SessionController {
    public MessageDelegate messageDelegate;
    public String nativeApp;

    public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
      this.messageDelegate = delegate;
      this.nativeApp = nativeApp;
      Log.i("GeckoView", "SessionController.setMessageDelegate " + nativeApp);
    }
  }
}
