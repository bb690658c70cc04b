// Stand-in for GeckoView's GeckoSession (the browser engine can't be had here): a tab that loads as an
// engine does, calling its delegates, and keeps a history and the loaded document for its finder. Input
// that reaches it is logged under the tag "GeckoView" and kept.
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GeckoSession {
  public static final int FINDER_FIND_BACKWARDS = 1;
  public static final int HEADER_FILTER_UNRESTRICTED_UNSAFE = 2;

  private final GeckoSessionSettings settings;
  private final PanZoomController panZoomController = new PanZoomController();
  private final SessionTextInput textInput = new SessionTextInput();
  private final SessionFinder finder = new SessionFinder();
  private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
  private final List<String> history = new ArrayList<>();
  private final List<String> documents = new ArrayList<>();
  private int historyIndex = -1;
  private ContentDelegate contentDelegate;
  private NavigationDelegate navigationDelegate;
  private ProgressDelegate progressDelegate;
  private PromptDelegate promptDelegate;
  private PermissionDelegate permissionDelegate;
  private MediaSession.Delegate mediaSessionDelegate;
  public GeckoRuntime runtime;
  public boolean active = true;
  public boolean focused;

  public GeckoSession(GeckoSessionSettings settings) {
    this.settings = settings;
  }

  private static void log(String message) {
    Log.i("GeckoView", message);
  }

  public void open(GeckoRuntime runtime) {
    this.runtime = runtime;
    log("GeckoSession.open");
    load(new Loader().uri("about:blank"));
    // The initial blank page is no history entry.
    history.clear();
    documents.clear();
    historyIndex = -1;
  }

  /**
   * When onLoadRequest answers at once, the whole load and every delegate call happen before this
   * returns; GeckoView loads asynchronously.
   */
  public void load(Loader loader) {
    String uri = loader.uri != null ? loader.uri : "data:" + loader.mimeType + "," + loader.data;
    // The headers and filter are only logged; GeckoView sends the extra headers with the request.
    log("GeckoSession.load " + uri + (loader.headers == null ? "" : " headers " + loader.headers + " filter " + loader.headerFilter));
    GeckoResult<AllowOrDeny> decision = navigationDelegate == null ? GeckoResult.fromValue(AllowOrDeny.ALLOW) : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
    decision.then(allowOrDeny -> {
      if (allowOrDeny == AllowOrDeny.ALLOW) {
        history.subList(historyIndex + 1, history.size()).clear();
        documents.subList(historyIndex + 1, documents.size()).clear();
        history.add(uri);
        documents.add(loader.data != null ? loader.data : read(uri));
        show(historyIndex + 1);
      }
      return null;
    });
  }

  /**
   * Only file: URIs give finder text, the raw source with markup; any other URI gives an empty
   * document, whereas GeckoView searches the rendered page.
   */
  private static String read(String uri) {
    if (!uri.startsWith("file:")) {
      return "";
    }
    try {
      return new String(Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()));
    } catch (IOException e) {
      return "";
    }
  }

  /**
   * Fires one fixed sequence at once: progress jumps to 100 and onPageStop always reports success,
   * and no title, session state or load error callback is made.
   */
  private void show(int index) {
    historyIndex = index;
    String uri = history.get(index);
    if (progressDelegate != null) {
      progressDelegate.onPageStart(this, uri);
    }
    if (navigationDelegate != null) {
      navigationDelegate.onLocationChange(this, uri, Collections.emptyList());
      navigationDelegate.onCanGoBack(this, index > 0);
      navigationDelegate.onCanGoForward(this, index < history.size() - 1);
    }
    if (progressDelegate != null) {
      progressDelegate.onProgressChange(this, 100);
      progressDelegate.onPageStop(this, true);
    }
  }

  public void goBack() {
    log("GeckoSession.goBack");
    if (historyIndex > 0) {
      show(historyIndex - 1);
    }
  }

  public void goForward() {
    log("GeckoSession.goForward");
    if (historyIndex < history.size() - 1) {
      show(historyIndex + 1);
    }
  }

  /**
   * Replays the stored entry without reading the file again, while GeckoView fetches the page
   * anew.
   */
  public void reload() {
    log("GeckoSession.reload");
    if (historyIndex >= 0) {
      show(historyIndex);
    }
  }

  /**
   * Only logs; a load still waiting on onLoadRequest goes on when that result completes, while
   * GeckoView cancels the load in progress.
   */
  public void stop() {
    log("GeckoSession.stop");
  }

  public void setActive(boolean active) {
    this.active = active;
    log("GeckoSession.setActive " + active);
  }

  public void setFocused(boolean focused) {
    this.focused = focused;
    log("GeckoSession.setFocused " + focused);
  }

  public void close() {
    runtime = null;
    log("GeckoSession.close");
  }

  /**
   * Each call gives a fresh display the session keeps no link to, so its surface never shows this
   * page.
   */
  public GeckoDisplay acquireDisplay() {
    log("GeckoSession.acquireDisplay");
    return new GeckoDisplay();
  }

  public void releaseDisplay(GeckoDisplay display) {
    log("GeckoSession.releaseDisplay");
  }

  public void restoreState(SessionState state) {
    log("GeckoSession.restoreState " + state);
  }

  public GeckoSessionSettings getSettings() {
    return settings;
  }

  public PanZoomController getPanZoomController() {
    return panZoomController;
  }

  public SessionTextInput getTextInput() {
    return textInput;
  }

  public SessionFinder getFinder() {
    return finder;
  }

  public WebExtension.SessionController getWebExtensionController() {
    return webExtensionController;
  }

  public PermissionDelegate getPermissionDelegate() {
    return permissionDelegate;
  }

  /**
   * The content, prompt, permission and media session delegates are only stored; nothing in this
   * stub calls them, though GeckoView does on page events.
   */
  public void setContentDelegate(ContentDelegate delegate) {
    contentDelegate = delegate;
  }

  public void setNavigationDelegate(NavigationDelegate delegate) {
    navigationDelegate = delegate;
  }

  public void setProgressDelegate(ProgressDelegate delegate) {
    progressDelegate = delegate;
  }

  public void setPromptDelegate(PromptDelegate delegate) {
    promptDelegate = delegate;
  }

  public void setPermissionDelegate(PermissionDelegate delegate) {
    permissionDelegate = delegate;
  }

  public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
    mediaSessionDelegate = delegate;
  }

  public static class Loader {
    String uri;
    String data;
    String mimeType;
    Map<String, String> headers;
    int headerFilter;

    public Loader uri(String uri) {
      this.uri = uri;
      return this;
    }

    public Loader data(String data, String mimeType) {
      this.data = data;
      this.mimeType = mimeType;
      return this;
    }

    public Loader additionalHeaders(Map<String, String> headers) {
      this.headers = headers;
      return this;
    }

    public Loader headerFilter(int filter) {
      this.headerFilter = filter;
      return this;
    }
  }

  public static class SessionState {
    private final String state;

    public SessionState(String state) {
      this.state = state;
    }

    public static SessionState fromString(String state) {
      return new SessionState(state);
    }

    @Override
    public String toString() {
      return state;
    }
  }

  public static class FinderResult {
    public final int total;
    public final int current;

    FinderResult(int total, int current) {
      this.total = total;
      this.current = current;
    }
  }

  public class SessionFinder {
    private String term;
    private int current;

    // Finds the term in the loaded document: total is its occurrences, current the 1-based match
    // that the search steps to.
    public GeckoResult<FinderResult> find(String searchTerm, int flags) {
      log("SessionFinder.find " + searchTerm + " " + flags);
      if (searchTerm == null || searchTerm.isEmpty()) {
        return GeckoResult.fromException(new IllegalArgumentException("Nothing to find"));
      }
      String document = historyIndex < 0 ? "" : documents.get(historyIndex);
      int total = 0;
      // Counts non-overlapping, case-sensitive matches and reads only the backwards flag;
      // GeckoView ignores case unless asked and honours its other flags.
      for (int i = document.indexOf(searchTerm); i != -1; i = document.indexOf(searchTerm, i + searchTerm.length())) {
        total++;
      }
      if (!searchTerm.equals(term)) {
        term = searchTerm;
        current = 0;
      }
      if (total == 0) {
        current = 0;
      } else if ((flags & FINDER_FIND_BACKWARDS) != 0) {
        current = current <= 1 ? total : current - 1;
      } else {
        current = current >= total ? 1 : current + 1;
      }
      return GeckoResult.fromValue(new FinderResult(total, current));
    }

    public void clear() {
      term = null;
      current = 0;
      log("SessionFinder.clear");
    }
  }

  public static class PanZoomController {
    public float scrollFactor;
    public final List<MotionEvent> events = new ArrayList<>();

    public void setScrollFactor(float factor) {
      scrollFactor = factor;
    }

    /**
     * Keeps a copy of every event, none recycled, and logs it; GeckoView passes the event to the
     * engine to scroll or click the page.
     */
    private void keep(String kind, MotionEvent event) {
      events.add(MotionEvent.obtain(event));
      log(kind + " " + MotionEvent.actionToString(event.getAction()) + " " + event.getX() + "," + event.getY() + " buttons " + event.getButtonState());
    }

    public void onMouseEvent(MotionEvent event) {
      keep("onMouseEvent", event);
    }

    public void onMotionEvent(MotionEvent event) {
      keep("onMotionEvent", event);
    }

    public void onTouchEvent(MotionEvent event) {
      keep("onTouchEvent", event);
    }

    /**
     * Only logs; GeckoView scrolls the page by these lengths.
     */
    public void scrollBy(ScreenLength x, ScreenLength y, int behavior) {
      log("scrollBy " + x + "," + y + " " + behavior);
    }
  }

  public class SessionTextInput {
    private View view;
    private TextInputDelegate delegate;
    public final List<KeyEvent> keyEvents = new ArrayList<>();

    public void setView(View view) {
      this.view = view;
    }

    /**
     * The delegate is kept but never called; GeckoView calls restartInput when the focused field
     * changes.
     */
    public void setDelegate(TextInputDelegate delegate) {
      this.delegate = delegate;
    }

    private boolean keep(String kind, KeyEvent event) {
      keyEvents.add(event);
      log(kind + " " + KeyEvent.actionToString(event.getAction()) + " " + event.getKeyCode() + " meta " + event.getMetaState());
      return true;
    }

    // An input connection on the view given to setView, none without one.
    public InputConnection onCreateInputConnection(EditorInfo info) {
      if (view == null) {
        return null;
      }
      return new BaseInputConnection(view, false) {
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
          log("InputConnection.commitText " + text);
          return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
          return keep("sendKeyEvent", event);
        }
      };
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
      return keep("onKeyDown", event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
      return keep("onKeyUp", event);
    }
  }

  public interface ContentDelegate {
    void onTitleChange(GeckoSession session, String title);

    void onCloseRequest(GeckoSession session);

    void onCrash(GeckoSession session);

    void onKill(GeckoSession session);

    void onExternalResponse(GeckoSession session, WebResponse response);
  }

  public interface NavigationDelegate {
    class LoadRequest {
      public final String uri;

      public LoadRequest(String uri) {
        this.uri = uri;
      }
    }

    void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms);

    void onCanGoBack(GeckoSession session, boolean canGoBack);

    void onCanGoForward(GeckoSession session, boolean canGoForward);

    GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);

    GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri);

    GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error);
  }

  public interface ProgressDelegate {
    void onPageStart(GeckoSession session, String url);

    void onPageStop(GeckoSession session, boolean success);

    void onProgressChange(GeckoSession session, int progress);

    void onSessionStateChange(GeckoSession session, SessionState sessionState);
  }

  public interface TextInputDelegate {
    int RESTART_REASON_FOCUS = 0;

    void restartInput(GeckoSession session, int reason);
  }

  public interface PromptDelegate {
    class PromptResponse {
      public final BasePrompt prompt;
      // What the prompt was answered with; null when it was dismissed.
      public final Object value;

      PromptResponse(BasePrompt prompt, Object value) {
        this.prompt = prompt;
        this.value = value;
      }
    }

    class BasePrompt {
      public final String title;
      private boolean complete;

      BasePrompt(String title) {
        this.title = title;
      }

      public boolean isComplete() {
        return complete;
      }

      PromptResponse respond(Object value) {
        complete = true;
        log("Prompt answered: " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        return new PromptResponse(this, value);
      }

      public PromptResponse dismiss() {
        return respond(null);
      }
    }

    class AlertPrompt extends BasePrompt {
      public final String message;

      public AlertPrompt(String title, String message) {
        super(title);
        this.message = message;
      }
    }

    class ButtonPrompt extends BasePrompt {
      public static class Type {
        public static final int POSITIVE = 0;
        public static final int NEGATIVE = 2;
      }

      public final String message;

      public ButtonPrompt(String title, String message) {
        super(title);
        this.message = message;
      }

      public PromptResponse confirm(int type) {
        return respond(type);
      }
    }

    class AuthPrompt extends BasePrompt {
      public static class AuthOptions {
        public static class Flags {
          public static final int PROXY = 2;
        }

        public final int flags;
        public final String uri;

        public AuthOptions(int flags, String uri) {
          this.flags = flags;
          this.uri = uri;
        }
      }

      public final AuthOptions authOptions;

      public AuthPrompt(String title, AuthOptions authOptions) {
        super(title);
        this.authOptions = authOptions;
      }

      public PromptResponse confirm(String username, String password) {
        return respond(new String[] {username, password});
      }
    }

    class FilePrompt extends BasePrompt {
      public static class Type {
        public static final int SINGLE = 1;
        public static final int MULTIPLE = 2;
      }

      public final int type;
      public final String[] mimeTypes;

      public FilePrompt(String title, int type, String[] mimeTypes) {
        super(title);
        this.type = type;
        this.mimeTypes = mimeTypes;
      }

      public PromptResponse confirm(Context context, Uri[] uris) {
        return respond(uris);
      }
    }

    class BeforeUnloadPrompt extends BasePrompt {
      public BeforeUnloadPrompt() {
        super(null);
      }

      public PromptResponse confirm(AllowOrDeny allowOrDeny) {
        return respond(allowOrDeny);
      }
    }

    class PopupPrompt extends BasePrompt {
      public final String targetUri;

      public PopupPrompt(String targetUri) {
        super(null);
        this.targetUri = targetUri;
      }

      public PromptResponse confirm(AllowOrDeny allowOrDeny) {
        return respond(allowOrDeny);
      }
    }

    GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt);

    GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt);

    GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt);

    GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt);

    GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt);

    GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt);
  }

  public interface PermissionDelegate {
    int PERMISSION_GEOLOCATION = 0;
    int PERMISSION_XR = 1;
    int PERMISSION_AUTOPLAY_INAUDIBLE = 2;
    int PERMISSION_AUTOPLAY_AUDIBLE = 3;
    int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 4;

    class ContentPermission {
      public static final int VALUE_ALLOW = 1;
      public static final int VALUE_DENY = 2;
      public final String uri;
      public final int permission;

      public ContentPermission(String uri, int permission) {
        this.uri = uri;
        this.permission = permission;
      }
    }

    class Callback {
      // True once granted, false once rejected.
      public Boolean granted;

      /**
       * Only records and logs the answer; GeckoView passes it on to the engine.
       */
      public void grant() {
        granted = true;
        log("Permission granted");
      }

      public void reject() {
        granted = false;
        log("Permission rejected");
      }
    }

    class MediaSource {
      public final String id;

      public MediaSource(String id) {
        this.id = id;
      }
    }

    class MediaCallback {
      // The granted sources, or null after a rejection.
      public MediaSource[] granted;

      public void grant(MediaSource video, MediaSource audio) {
        granted = new MediaSource[] {video, audio};
        log("Media granted: " + (video == null ? null : video.id) + ", " + (audio == null ? null : audio.id));
      }

      public void reject() {
        granted = null;
        log("Media rejected");
      }
    }

    void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);

    GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm);

    void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback);
  }
}
