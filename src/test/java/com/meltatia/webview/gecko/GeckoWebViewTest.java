/*
 * Drives GeckoWebView under Robolectric and checks what it sends to Unity, to the GeckoView
 * session and to the plug-in's own log. The public constructor throws, so view() allocates an
 * instance without it, fills its fields by reflection and runs the same private setup steps the
 * constructor would. setUp first resets the class's static state, since it would otherwise carry
 * from one test into the next. Results are read back from the Android log: unity() gives the
 * messages under the Unity tag, gecko() the session calls logged under GeckoView, and log() the
 * plug-in's warnings. GeckoResults are read at once through value(), so each check relies on
 * results that have already completed.
 */
package com.meltatia.webview.gecko;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import com.unity3d.player.UnityPlayer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaCallback;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AuthPrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.GeckoVRManager;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceTexture;
import sun.misc.Unsafe;

// A test for each thing the view does, then the rules they rest on; all begin behind the trial check.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GeckoWebViewTest.CountingSurfaceTexture.class, GeckoWebViewTest.ShadowSurfaceImage.class})
public class GeckoWebViewTest {
  // Each entry is the URL and session the view passed to its messageConsumer, in call order;
  // handlesPopups reads them.
  final List<Object[]> popups = new ArrayList<>();

  // GeckoWebView keeps its flags, runtime result, shared session and list of views in static
  // fields that outlive one test, so each test starts from these defaults and a fresh settings
  // builder.
  @Before
  public void setUp() throws Exception {
    set(null, "locales", null, "userAgentOverride", null, "runtimeResult", null, "sharedSession", null, "preferences", null,
        "cameraAndMicrophoneEnabled", false, "geolocationEnabled", false, "xrContextSet", false, "autoplayEnabled", false, "ignoreCertificateErrors", false,
        "drmEnabled", false, "audioFocusRecoveryEnabled", false, "userAgentMode", 0, "pixelDensity", 1f, "storageEnabled", true,
        "runtimeSettingsBuilder", new GeckoRuntimeSettings.Builder(), "instances", new ArrayList<>(), "extractedFilePaths", new HashSet<>());
    // The plug-in reaches Android through UnityPlayer.currentActivity, so a started activity must
    // be in place before any view or runtime call.
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // The list comparisons below expect to see only the messages of their own test.
    ShadowLog.clear();
    // The counter is static and would otherwise carry frames over from earlier tests.
    CountingSurfaceTexture.updates = 0;
  }

  // A view named "view" of 400x300 on texture 7, made as the constructor makes it.
  GeckoWebView view(boolean useImageReader, GeckoSession existingSession) throws Exception {
    // The public constructor throws, as createsAWebviewBehindTheTrialCheck asserts, so the object
    // is allocated without running any constructor, and every field starts at zero, false or null.
    Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
    theUnsafe.setAccessible(true);
    // The set call fills what the constructor would: a 400x300 base size, zoom 1, rendering on,
    // native dialogs on, popupMode at its enum's first constant (the enum type cannot be named
    // from here), and a messageConsumer that records popups.
    GeckoWebView view = (GeckoWebView) ((Unsafe) theUnsafe.get(null)).allocateInstance(GeckoWebView.class);
    set(view, "frameCounter", new AtomicInteger(0), "keyCharacterMap", KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD), "pointerButton", 1,
        "pendingScripts", new ArrayList<>(), "activeTouches", new ArrayList<>(), "currentUrl", "", "nativeDialogsEnabled", true,
        "popupMode", GeckoWebView.class.getDeclaredField("popupMode").getType().getEnumConstants()[0], "renderingEnabled", new AtomicBoolean(true),
        "zoomFactor", 1f, "unityObjectName", "view", "useImageReader", useImageReader, "baseWidth", 400, "baseHeight", 300,
        "messageConsumer", (BiConsumer<String, Object>) (url, session) -> popups.add(new Object[] {url, session}));
    // The scaled sizes already include pixel density: with density 2 the 400x300 base gives the
    // 800x600 surface that createsAWebviewBehindTheTrialCheck checks.
    int width = (int) call(view, "getScaledWidth");
    int height = (int) call(view, "getScaledHeight");
    // The two setups differ in argument count, which is all call() matches on: recreateImageReader
    // takes width and height, and initSurfaceTexture takes the texture name before them.
    call(view, useImageReader ? "recreateImageReader" : "initSurfaceTexture", useImageReader ? new Object[] {width, height} : new Object[] {7, width, height});
    boolean sessionProvided = existingSession != null;
    // A passed-in session, such as a popup's, is used as it is; otherwise one is created with a
    // null argument, and sessionProvided records which case applied for the step chained at the
    // end.
    GeckoSession session = view.session = sessionProvided ? existingSession : (GeckoSession) call(view, "createSession", (Object) null);
    session.setContentDelegate(view);
    session.setMediaSessionDelegate(view);
    // PermissionHandler is a private inner class, so its constructor's one argument is the
    // enclosing view.
    Constructor<?> permissionHandler = Class.forName(GeckoWebView.class.getName() + "$PermissionHandler").getDeclaredConstructor(GeckoWebView.class);
    permissionHandler.setAccessible(true);
    session.setPermissionDelegate((PermissionDelegate) permissionHandler.newInstance(view));
    session.setPromptDelegate(view);
    session.setNavigationDelegate(view);
    session.setProgressDelegate(view);
    // Key input needs this view to reach the input connection; typesKeys later clears it to take
    // the other path.
    session.getTextInput().setView(new View(UnityPlayer.currentActivity));
    session.getTextInput().setDelegate(view);
    ((GeckoResult<GeckoRuntime>) call(null, "getRuntimeResult")).then(new SessionInitListener(view, sessionProvided));
    return view;
  }

  // A view, with the log of its making cleared.
  GeckoWebView view() throws Exception {
    GeckoWebView view = view(false, null);
    ShadowLog.clear();
    return view;
  }

  // Takes name and value pairs, each name a declared GeckoWebView field; a null target sets static
  // fields, and an odd count fails with ArrayIndexOutOfBoundsException on the last name.
  static void set(Object target, Object... namesAndValues) throws Exception {
    for (int i = 0; i < namesAndValues.length; i += 2) {
      Field field = GeckoWebView.class.getDeclaredField((String) namesAndValues[i]);
      field.setAccessible(true);
      field.set(target, namesAndValues[i + 1]);
    }
  }

  // Picks the first declared method with that name and argument count, ignoring parameter types;
  // anything the method throws comes back wrapped in InvocationTargetException.
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : GeckoWebView.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static List<String> log(String tag) {
    // Keeps only the message text of each entry under the tag, in logging order.
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(toList());
  }

  // What reached Unity from the view, each "Method message".
  static List<String> unity() {
    // Every view made by view() is named "view", so each Unity line begins with that name and a
    // space, which is cut off.
    return log("Unity").stream().map(message -> message.substring("view ".length())).collect(toList());
  }

  static List<String> gecko() {
    // The session, display and input calls the view makes appear as lines under this tag.
    return log("GeckoView");
  }

  static String cacheFile(String path) {
    // Loaded HTML, copied assets and downloads are written under the plug-in's folder in the
    // activity's cache directory.
    return new File(UnityPlayer.currentActivity.getCacheDir(), "Meltatia.WebView/" + path).getAbsolutePath();
  }

  static String read(String path) throws Exception {
    return new String(Files.readAllBytes(new File(path).toPath()));
  }

  static GeckoRuntime runtime() {
    // The array lets the lambda hand back the runtime; the result stays null if the callback has
    // not run by the time getGeckoRuntime returns.
    GeckoRuntime[] runtime = new GeckoRuntime[1];
    GeckoWebView.getGeckoRuntime(value -> runtime[0] = (GeckoRuntime) value);
    return runtime[0];
  }

  static <T> T value(GeckoResult<T> result) {
    // The value is only seen if the result has already completed when then() is called; otherwise
    // null is returned.
    Object[] holder = new Object[1];
    result.then(value -> {
      holder[0] = value;
      return null;
    });
    return (T) holder[0];
  }

  static Object response(GeckoResult<PromptResponse> result) {
    // Unwraps a prompt response: null when dismissed, otherwise a button type, an AllowOrDeny,
    // credentials or URIs, depending on the prompt.
    return value(result).value;
  }

  static WebExtension.Port connect(GeckoWebView view) {
    // A port built with true becomes the view's script channel;
    // runsJavaScriptThroughTheExtensionPort shows that one built with false does not replace it.
    WebExtension.Port port = new WebExtension.Port(new WebExtension.MessageSender(true));
    view.onConnect(port);
    return port;
  }

  static String lastScript(WebExtension.Port port) throws Exception {
    // Reads the javaScript field of the newest posted message, and fails with an index error when
    // nothing has been posted.
    return ((JSONObject) port.posted.get(port.posted.size() - 1)).getString("javaScript");
  }

  static List<MotionEvent> events(GeckoWebView view) {
    // The motion events the view handed to the session's pan-zoom controller, in order.
    return view.session.getPanZoomController().events;
  }

  static WebResponse download(String url, String... contentDisposition) {
    // Without a disposition argument the response carries only a text/plain content type; with one
    // it carries only content-disposition. The body is the URL's own bytes, so a saved file can be
    // compared with its URL.
    Map<String, String> headers = contentDisposition.length == 0 ? Map.of("content-type", "text/plain") : Map.of("content-disposition", contentDisposition[0]);
    return new WebResponse(url, headers, new ByteArrayInputStream(url.getBytes()));
  }

  // Counts the frames that reach the texture.
  @Implements(SurfaceTexture.class)
  public static class CountingSurfaceTexture extends ShadowSurfaceTexture {
    /**
     * Reset to zero in setUp.
     */
    static int updates;

    @Implementation
    protected void updateTexImage() {
      updates++;
    }
  }

  // Robolectric's images carry no GPU buffer: each gets one of 64x32.
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class ShadowSurfaceImage {
    @Implementation
    protected HardwareBuffer getHardwareBuffer() {
      // These 64 and 32 come back in the HandleTextureChanged check in rendersToTheTexture.
      return HardwareBuffer.create(64, 32, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
  }

  @Test
  public void createsAWebviewBehindTheTrialCheck() throws Exception {
    // The constructor refuses with the expiry message even for valid arguments, which is why the
    // other tests build views through view().
    try {
      new GeckoWebView("game", 1, 800, 600, false, false, false, null, null);
      fail();
    } catch (Exception e) {
      assertEquals("Your trial of 3D WebView for Android with Gecko Engine has expired. Please purchase a license to continue using it.", e.getMessage());
    }
    // Both are set before the view exists, so it must pick them up while it is made: density 2
    // turns the 400x300 base into 800x600.
    GeckoWebView.setPixelDensity(2f);
    GeckoWebView.globallySetUserAgent("Agent/1");
    GeckoWebView view = view(false, null);
    assertEquals(List.of("HandleInitFinished "), unity());
    GeckoDisplay.SurfaceInfo info = view.display.surfaceInfo;
    assertEquals(asList(800, 600, view.surface), asList(info.width, info.height, info.surface));
    GeckoSession session = view.getNativeWebView();
    assertSame(session, view.getGeckoSession());
    // A fresh session is not private, suspends media while inactive and takes the global agent as
    // its override.
    assertEquals(asList(false, true, "Agent/1"), asList(session.getSettings().usePrivateMode, session.getSettings().suspendMediaWhenInactive, session.getSettings().userAgentOverride));
    assertEquals(asList(view, "meltatia.browserAgent"), asList(session.getWebExtensionController().messageDelegate, session.getWebExtensionController().nativeApp));
    assertEquals("resource://android/assets/meltatia-webview-gecko-extension/", GeckoWebView.webExtension.location);
    GeckoWebView second = view();
    // Each view made joins the static instances list in creation order.
    assertEquals(List.of(view, second), GeckoWebView.instances);
    assertNotNull(session.runtime);
    // Both views share one runtime.
    assertSame(session.runtime, second.session.runtime);
  }

  @Test
  public void loadsUrls() throws Exception {
    GeckoWebView view = view();
    view.loadUrl("https://a.example/page", Map.of("Accept-Language", "de"));
    // The request headers reach the session's load call unchanged.
    assertTrue(gecko().contains("GeckoSession.load https://a.example/page headers {Accept-Language=de} filter 2"));
    // With no locales set, the first load logs a warning that mentions SetLocales().
    assertTrue(log("3D WebView").get(0).contains("SetLocales()"));
    view.onTitleChange(view.session, "A page");
    // onLocationChange for the URL already reported sends nothing, so only the title change falls
    // between the two loads.
    view.onLocationChange(view.session, "https://a.example/page", null);
    // An ftp URL reports its URL change and then fails with ERROR_UNKNOWN_PROTOCOL, with no load
    // started.
    view.loadUrl("ftp://b.example/file");
    // A successful load sends four messages: started, URL, progress 1.0 and finished.
    assertEquals(List.of("HandleLoadStarted ", "HandleUrlChanged https://a.example/page", "HandleLoadProgressUpdate 1.0", "HandleLoadFinished ",
        "HandleTitleChanged A page", "HandleUrlChanged ftp://b.example/file", "HandleLoadFailed ERROR_UNKNOWN_PROTOCOL,ftp://b.example/file"), unity());
  }

  @Test
  public void loadsHtml() throws Exception {
    view().loadHtml("<p>Hi</p>");
    // The file name is the 32-digit hex MD5 of the HTML, under LoadUrl in the cache, so the same
    // HTML always maps to the same file.
    String path = cacheFile("LoadUrl/" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("<p>Hi</p>".getBytes()))));
    assertTrue(unity().contains("HandleUrlChanged file://" + path));
    assertEquals("<p>Hi</p>", read(path));
  }

  @Test
  public void goesThroughHistory() throws Exception {
    GeckoWebView view = view();
    view.loadUrl("https://a.example/");
    // A single entry in history is not enough to go back.
    assertFalse(view.canGoBack());
    view.loadUrl("https://b.example/");
    assertTrue(view.canGoBack());
    view.goBack();
    // Each load sends four messages, as loadsUrls shows, so indices 0 to 7 belong to the two loads
    // and index 9 falls among the messages goBack sends.
    assertEquals("HandleUrlChanged https://a.example/", unity().get(9));
    assertTrue(view.canGoForward());
    view.goForward();
    assertFalse(view.canGoForward());
    view.reload();
    view.stopLoad();
    assertTrue(gecko().containsAll(List.of("GeckoSession.goBack", "GeckoSession.goForward", "GeckoSession.reload", "GeckoSession.stop")));
  }

  @Test
  public void reportsLoadErrors() throws Exception {
    GeckoWebView view = view();
    for (int code : new int[] {37, 34, 50, 163, 999}) {
      // onLoadError answers null for each of these codes, so no replacement page is loaded.
      assertNull(view.onLoadError(view.session, "https://x.example/" + code, new WebRequestError(code)));
    }
    // Each error sends a URL change and then the failure, which makes ten messages for the five
    // codes.
    assertEquals("HandleUrlChanged https://x.example/37", unity().get(0));
    // Each failure reads "HandleLoadFailed NAME,url", and 17 skips the 16-letter method name and
    // its space; 37, 34, 50 and 163 map in order to the first four names, and 999 maps to
    // ERROR_UNKNOWN.
    assertEquals(List.of("ERROR_UNKNOWN_HOST", "ERROR_SECURITY_SSL", "ERROR_SECURITY_BAD_CERT", "ERROR_HTTPS_ONLY", "ERROR_UNKNOWN"),
        unity().stream().filter(message -> message.startsWith("HandleLoadFailed")).map(message -> message.substring(17, message.indexOf(','))).collect(toList()));
    // An unknown code also logs its number.
    assertTrue(log("3D WebView").contains("Unrecognized WebRequestError code: 999"));
    GeckoWebView.setIgnoreCertificateErrors(true);
    // With certificate errors ignored, code 50 instead gets a data: page that adds a certificate
    // exception and reloads, and Unity gets no new message, so the count stays at ten.
    String page = value(view.onLoadError(view.session, "https://self-signed.example/", new WebRequestError(50)));
    assertEquals(asList("data:text/html,<script>document.addCertException(true);location.reload()</script>", 10), asList(page, unity().size()));
  }

  @Test
  public void runsJavaScriptThroughTheExtensionPort() throws Exception {
    GeckoWebView view = view();
    // A script run before any port connects is kept and posted when one connects, so the first
    // posted message holds it with its callback id.
    view.executeJavaScript("document.title", "7");
    WebExtension.Port port = connect(view);
    assertSame(view, port.delegate);
    assertEquals("{\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"document.title\",\"resultCallbackId\":\"7\"}", port.posted.get(0).toString());
    // A port whose sender is built with false is not taken, and the next script still goes to the
    // first port.
    view.onConnect(new WebExtension.Port(new WebExtension.MessageSender(false)));
    view.executeJavaScript("1", null);
    // With a null callback id the message has no resultCallbackId key at all.
    assertFalse(((JSONObject) port.posted.get(1)).has("resultCallbackId"));
    String result = "{\"type\":\"meltatia.webview.javaScriptResult\",\"resultCallbackId\":\"7\",\"result\":\"A\"}";
    // Result messages reach Unity as HandleMessageEmitted carrying the raw JSON; the transparency
    // message is handled without reaching Unity.
    view.onPortMessage(result, port);
    view.onPortMessage("{\"type\":\"meltatia.webview.pageTransparencyDetermined\"}", port);
    assertEquals(List.of("HandleMessageEmitted " + result), unity());
    // After the disconnect nothing more is posted to the old port, which keeps its two messages.
    view.onDisconnect(port);
    view.executeJavaScript("2", null);
    assertEquals(2, port.posted.size());
  }

  @Test
  public void switchesConsoleMessageEvents() throws Exception {
    GeckoWebView view = view();
    WebExtension.Port port = connect(view);
    // The ready signal makes the view post the current console flag, which is off by default.
    view.onPortMessage("meltatia.webview.gecko.browserAgentReady", port);
    assertEquals("window._meltatiaConsoleEnabled = false;", lastScript(port));
    view.setConsoleMessageEventsEnabled(true);
    assertEquals("window._meltatiaConsoleEnabled = true;", lastScript(port));
    view.onPortMessage("meltatia.webview.gecko.browserAgentReady", port);
    view.setConsoleMessageEventsEnabled(false);
    // Only three scripts are posted across the four calls, and the last one turns the flag off.
    assertEquals(asList(3, "window._meltatiaConsoleEnabled = false;"), asList(port.posted.size(), lastScript(port)));
  }

  @Test
  public void sendsMouseInput() throws Exception {
    // Density 2 doubles every coordinate sent as a native event: click(10, 20) arrives at 20,40,
    // and pointer 5,6 at 10,12.
    GeckoWebView.setPixelDensity(2f);
    GeckoWebView view = view();
    view.click(10, 20, false);
    view.pointerDown(5, 6, 2, 1, false);
    view.movePointer(7, 8, false);
    view.pointerDown(5, 6, 7, 1, false);
    view.pointerUp(5, 6, 7, 1, false);
    view.movePointer(7, 8, true);
    // Button 2 is sent as buttons 4 and stays on the move that follows; the unrecognized button 7
    // is logged and falls back to buttons 1; pointer up clears the buttons to 0.
    assertEquals(List.of("onMouseEvent ACTION_DOWN 20.0,40.0 buttons 0", "onMouseEvent ACTION_UP 20.0,40.0 buttons 0",
        "onMotionEvent ACTION_HOVER_MOVE 0.0,0.0 buttons 0", "onTouchEvent ACTION_DOWN 10.0,12.0 buttons 4", "onMotionEvent ACTION_HOVER_MOVE 14.0,16.0 buttons 4",
        "onTouchEvent ACTION_DOWN 10.0,12.0 buttons 1", "onTouchEvent ACTION_UP 10.0,12.0 buttons 0",
        "onMotionEvent ACTION_HOVER_MOVE 0.0,0.0 buttons 1"), gecko());
    assertEquals(List.of("Unrecognized mouse button: 7"), log("3D WebView"));
    // Once a port is connected, clicks and pointer calls go to the page's pointerInputManager as
    // scripts with the unscaled numbers, whatever the last argument.
    WebExtension.Port port = connect(view);
    view.click(10, 20, true);
    view.pointerDown(5, 6, 0, 2, false);
    view.pointerUp(5, 6, 1, 1, false);
    view.pointerDown(5, 6, 2, 1, true);
    assertEquals(List.of("click(10, 20);", "pointerDown(5, 6, 0, 2);", "pointerUp(5, 6, 1, 1);", "pointerDown(5, 6, 2, 1);"),
        port.posted.stream().map(message -> message.toString().replaceAll(".*pointerInputManager.|\"}", "")).collect(toList()));
    // No native events follow the connect, so the list still holds only the eight from before it.
    assertEquals(8, events(view).size());
  }

  @Test
  public void scrolls() throws Exception {
    GeckoWebView.setPixelDensity(2f);
    GeckoWebView view = view();
    // scroll(3, -4) is scaled by density 2 into a scrollBy of 6,-8.
    view.scroll(3, -4);
    assertEquals(List.of("scrollBy 6.0,-8.0 1"), gecko());
    // The positioned form sends a scroll MotionEvent instead: both deltas are scaled and negated
    // to -6 and 8, and the point is scaled to 20,40.
    view.scroll(3, -4, 10, 20);
    MotionEvent scroll = events(view).get(0);
    assertEquals(asList(MotionEvent.ACTION_SCROLL, -6f, 8f, 20f, 40f), asList(scroll.getAction(), scroll.getAxisValue(MotionEvent.AXIS_HSCROLL), scroll.getAxisValue(MotionEvent.AXIS_VSCROLL), scroll.getX(), scroll.getY()));
  }

  @Test
  public void typesKeys() throws Exception {
    GeckoWebView view = view();
    view.keyDown("a", 0);
    // A key up for a printable character sends nothing, because its key down already committed the
    // text.
    view.keyUp("a", 0);
    // Modifier 1 with a capital letter is still committed as text.
    view.keyDown("A", 1);
    // A named key goes out as key events: Enter becomes code 66 down and then up.
    view.sendKey("Enter");
    // With modifiers 4|8 the letter is sent as a key event for code 52 with meta 0x02|0x10000, not
    // as committed text.
    view.keyDown("x", 4 | 8);
    // This character with modifier 2 goes out with key code 0 and meta 4096.
    view.keyDown("\u2603", 2);
    // Without a text input view, a key up goes to onKeyUp: Shift with modifier 1 becomes code 59
    // with meta 1.
    view.session.getTextInput().setView(null);
    view.keyUp("Shift", 1);
    assertEquals(List.of("InputConnection.commitText a", "InputConnection.commitText A", "sendKeyEvent ACTION_DOWN 66 meta 0", "sendKeyEvent ACTION_UP 66 meta 0",
        "sendKeyEvent ACTION_DOWN 52 meta " + (0x02 | 0x10000), "sendKeyEvent ACTION_DOWN 0 meta 4096", "onKeyUp ACTION_UP 59 meta 1"), gecko());
  }

  @Test
  public void touches() throws Exception {
    GeckoWebView view = view();
    // The arguments begin with pointer id and event type; as the asserts show, type 1 starts a
    // pointer, 2 moves it, 0 ends it and 3 cancels, and the seventh argument is pressure.
    view.sendTouchEvent(4, 1, 10, 20, 0, 0, 0.5f, 0);
    // A second start for pointer 4 makes no event and is the first of the two logged problems.
    view.sendTouchEvent(4, 1, 10, 20, 0, 0, 0.5f, 0);
    // A start while pointer 4 is down becomes ACTION_POINTER_DOWN, with its index 1 shifted into
    // bits 8 and up.
    view.sendTouchEvent(9, 1, 30, 40, 2, 0, 0, 0);
    // The move carries both pointers, with pointer 9 at index 1 and x 35.
    view.sendTouchEvent(9, 2, 35, 45, 2, 0, 0, 0);
    view.sendTouchEvent(4, 0, 10, 20, 0, 0, 0, 0);
    // A move for pointer 4 after it ended is the second logged problem.
    view.sendTouchEvent(4, 2, 10, 20, 0, 0, 0, 0);
    // The cancel lists only pointer 9, the one left after pointer 4 lifted.
    view.sendTouchEvent(9, 3, 35, 45, 0, 0, 0, 0);
    List<MotionEvent> events = events(view);
    assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL),
        events.stream().map(MotionEvent::getAction).collect(toList()));
    assertEquals(asList(2, 9, 35f, 0.5f, 9), asList(events.get(2).getPointerCount(), events.get(2).getPointerId(1), events.get(2).getX(1), events.get(0).getPressure(), events.get(4).getPointerId(0)));
    assertEquals(2, log("3D WebView").size());
  }

  @Test
  public void capturesScreenshots() throws Exception {
    // The view is given an existing session; before anything loads, and after the display's
    // surface is destroyed, the callback gets zero bytes.
    GeckoWebView view = view(false, new GeckoSession(null));
    List<byte[]> shots = new ArrayList<>();
    view.captureScreenshot(result -> shots.add(result.bytes));
    view.loadUrl("https://a.example/");
    // After a load the callback gets a PNG at the 400x300 base size.
    view.captureScreenshot(result -> shots.add(result.bytes));
    view.display.surfaceDestroyed();
    view.captureScreenshot(result -> shots.add(result.bytes));
    assertEquals(asList(0, 0), asList(shots.get(0).length, shots.get(2).length));
    Bitmap png = BitmapFactory.decodeByteArray(shots.get(1), 0, shots.get(1).length);
    assertEquals(asList(400, 300), asList(png.getWidth(), png.getHeight()));
  }

  @Test
  public void givesRawTextureDataFlipped() throws Exception {
    GeckoWebView view = view(false, new GeckoSession(null));
    List<byte[]> data = new ArrayList<>();
    view.getRawTextureData(result -> data.add(result.bytes));
    view.loadUrl("https://a.example/");
    // The display is replaced so that capture returns a 2x2 bitmap whose top-left pixel alone is
    // white.
    view.display = new GeckoDisplay() {
      @Override
      public GeckoResult<Bitmap> capturePixels() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.WHITE);
        return GeckoResult.fromValue(bitmap);
      }
    };
    view.getRawTextureData(result -> data.add(result.bytes));
    assertEquals(0, data.get(0).length);
    // Rows come out bottom row first as RGBA: 8 bytes for the transparent bottom row, then the top
    // row's white pixel as four -1 bytes and its transparent neighbour.
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0}, data.get(1));
  }

  @Test
  public void findsText() throws Exception {
    GeckoWebView view = view();
    view.loadHtml("<p>cat dog cat cat</p>");
    // Loading sends messages of its own; only find results are checked.
    ShadowLog.clear();
    view.find("cat", true, "a");
    view.find("cat", true, "b");
    // Forward finds step from match 0 to match 1, a backward find from 1 goes back to 0, and an
    // empty string reports zero of zero.
    view.find("cat", false, "c");
    view.find("", true, "d");
    // Clearing sends nothing to Unity and shows up as SessionFinder.clear.
    view.clearFindMatches();
    assertEquals(List.of("HandleFindResult a,3,0", "HandleFindResult b,3,1", "HandleFindResult c,3,0", "HandleFindResult d,0,0"), unity());
    assertTrue(gecko().contains("SessionFinder.clear"));
  }

  @Test
  public void resizesAndZooms() throws Exception {
    GeckoWebView view = view();
    view.resize(200, 100);
    // Zoom scales the 200x100 size: zoomOut raises the factor from 1 to 1.1, giving 220x110.
    view.zoomOut();
    assertEquals(asList(220, 110), asList(view.display.surfaceInfo.width, view.display.surfaceInfo.height));
    view.zoomIn();
    // Two zoomIns take 1.1 down to 0.9, so the width becomes 180.
    view.zoomIn();
    assertEquals(180, view.display.surfaceInfo.width);
    // Fullscreen takes the element's width of 1000 and keeps the view's 2:1 aspect, so the height
    // is 500 rather than the element's 300.
    view.onFullscreen(view.session, null, true, new MediaSession.ElementMetadata(1000, 300));
    assertEquals(asList(1000, 500), asList(view.display.surfaceInfo.width, view.display.surfaceInfo.height));
    view.onFullscreen(view.session, null, false, null);
    // Twelve more zoomIns would take the factor below zero, but it stops at 0.1, giving 20x10.
    for (int i = 0; i < 12; i++) {
      view.zoomIn();
    }
    assertEquals(asList(20, 10), asList(view.display.surfaceInfo.width, view.display.surfaceInfo.height));
  }

  @Test
  public void rendersToTheTexture() throws Exception {
    GeckoWebView view = view();
    // An available frame updates the texture once while rendering is on.
    view.onFrameAvailable(null);
    view.pause();
    // While paused, the frame is dropped and the session is inactive.
    view.onFrameAvailable(null);
    assertEquals(asList(1, false), asList(CountingSurfaceTexture.updates, view.session.active));
    // Resuming updates the texture once more and reactivates the session.
    view.resume();
    assertEquals(asList(2, true), asList(CountingSurfaceTexture.updates, view.session.active));
    set(view, "continuousRender", true);
    // With continuous rendering an available frame no longer updates the texture by itself;
    // render() then takes the count from 2 to 4.
    view.onFrameAvailable(null);
    assertEquals(2, CountingSurfaceTexture.updates);
    view.render();
    assertEquals(4, CountingSurfaceTexture.updates);
    Surface original = view.surface;
    Surface custom = new Surface(new SurfaceTexture(3));
    // A caller's surface replaces the view's own for the display, and null restores the view's
    // own.
    view.setSurface(custom);
    assertSame(custom, view.display.surfaceInfo.surface);
    view.setSurface(null);
    assertSame(original, view.display.surfaceInfo.surface);
    // For an ImageReader view, posting one drawn frame yields an image whose 64x32 buffer is
    // reported once the main looper runs, with the width in the high 32 bits and the height in the
    // low 32.
    Surface surface = view(true, null).surface;
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(unity().contains("HandleTextureChanged " + (64L << 32 | 32)));
  }

  @Test
  public void mutesAudioAndRecoversFocus() throws Exception {
    GeckoWebView view = view();
    view.setAudioMuted(true);
    MediaSession media = new MediaSession(true);
    // The mute set before any media session existed is applied when one activates.
    view.onActivated(view.session, media);
    assertTrue(media.muted);
    view.setAudioMuted(false);
    assertFalse(media.muted);
    // Pausing media does not start the AudioContext page.
    view.onPause(view.session, media);
    assertTrue(gecko().stream().noneMatch(line -> line.contains("AudioContext")));
    GeckoWebView.setAudioFocusRecoveryEnabled(true);
    // With recovery on, deactivation loads an AudioContext page twice; the loads arrive later, so
    // the loop idles the main looper every 100 ms, for up to five seconds, until both appear.
    view.onDeactivated(view.session, media);
    long loads = 0;
    for (int i = 0; i < 50 && loads < 2; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      loads = gecko().stream().filter(line -> line.startsWith("GeckoSession.load data:text/html,<body><script>const context = new AudioContext();")).count();
    }
    assertEquals(2, loads);
  }

  @Test
  public void showsScriptDialogs() throws Exception {
    GeckoWebView view = view();
    // With no handler, the confirm shows a native AlertDialog and its answer waits for a button.
    GeckoResult<PromptResponse> confirm = view.onButtonPrompt(view.session, new ButtonPrompt("T", "Sure?"));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Sure?", shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The click's answer is delivered only once the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ButtonPrompt.Type.NEGATIVE, response(confirm));
    // A handler gets the message and a callback: true answers the alert with null and the confirm
    // with POSITIVE.
    view.setScriptAlertHandler((message, done) -> done.accept(message.equals("Hi")));
    view.setScriptConfirmHandler((message, done) -> done.accept(message.equals("Sure?")));
    assertNull(response(view.onAlertPrompt(view.session, new AlertPrompt("T", "Hi"))));
    assertEquals(ButtonPrompt.Type.POSITIVE, response(view.onButtonPrompt(view.session, new ButtonPrompt("T", "Sure?"))));
    view.setScriptAlertHandler(null);
    set(view, "suppressDialogs", true);
    // With the alert handler removed and dialogs suppressed, an alert is dismissed with null.
    assertNull(response(view.onAlertPrompt(view.session, new AlertPrompt("T", "Hi"))));
    view.setNativeJavaScriptDialogsEnabled(false);
    view.setScriptConfirmHandler(null);
    // With native dialogs off and no confirm handler, the confirm is dismissed with null as well.
    assertNull(response(view.onButtonPrompt(view.session, new ButtonPrompt("T", "Sure?"))));
    // Exactly one warning is logged across these prompts, and it mentions window.alert().
    assertEquals(1, log("3D WebView").size());
    assertTrue(log("3D WebView").get(0).contains("window.alert()"));
    // Unload and popup prompts are allowed without asking anyone.
    assertEquals(AllowOrDeny.ALLOW, response(view.onBeforeUnloadPrompt(view.session, new GeckoSession.PromptDelegate.BeforeUnloadPrompt())));
    assertEquals(AllowOrDeny.ALLOW, response(view.onPopupPrompt(view.session, new GeckoSession.PromptDelegate.PopupPrompt("https://ad.example/"))));
  }

  @Test
  public void asksForHttpCredentials() throws Exception {
    GeckoWebView view = view();
    AuthPrompt.AuthOptions options = new AuthPrompt.AuthOptions(2, "https://proxy.example:8080/");
    // Without a handler the auth prompt is answered with null.
    assertNull(response(view.onAuthPrompt(view.session, new AuthPrompt("T", options))));
    List<AuthRequest> requests = new ArrayList<>();
    view.setAuthRequestedHandler(requests::add);
    GeckoResult<PromptResponse> answer = view.onAuthPrompt(view.session, new AuthPrompt("T", options));
    // Flags 2 with that URI report the host without its port, proxy.example, and isProxy true.
    assertEquals(asList("proxy.example", true), asList(requests.get(0).host, requests.get(0).isProxy));
    requests.get(0).credentialsCallback.accept("user", "secret");
    // Credentials come back as a two-string array, user first.
    assertArrayEquals(new String[] {"user", "secret"}, (String[]) response(answer));
    GeckoResult<PromptResponse> cancelled = view.onAuthPrompt(view.session, new AuthPrompt("T", new AuthPrompt.AuthOptions(0, null)));
    // Flags 0 with a null URI give isProxy false, and cancelling answers null.
    assertFalse(requests.get(1).isProxy);
    requests.get(1).cancelCallback.run();
    assertNull(response(cancelled));
  }

  @Test
  public void selectsFiles() throws Exception {
    GeckoWebView view = view();
    FilePrompt prompt = new FilePrompt("T", FilePrompt.Type.MULTIPLE, new String[] {"image/*"});
    // Without a handler the file prompt is answered with null.
    assertNull(response(view.onFilePrompt(view.session, prompt)));
    List<FileSelectionRequest> requests = new ArrayList<>();
    view.setFileSelectionHandler(requests::add);
    GeckoResult<PromptResponse> answer = view.onFilePrompt(view.session, prompt);
    // The handler gets the prompt's accept types and, for the MULTIPLE type, multipleAllowed set
    // to true.
    assertEquals(asList("image/*", true), asList(requests.get(0).acceptFilters[0], requests.get(0).multipleAllowed));
    requests.get(0).continueCallback.accept(new String[] {"/sdcard/a.png", "/sdcard/b.png"});
    assertArrayEquals(new Uri[] {Uri.parse("file:///sdcard/a.png"), Uri.parse("file:///sdcard/b.png")}, (Uri[]) response(answer));
  }

  @Test
  public void downloadsFiles() throws Exception {
    GeckoWebView view = view();
    String url = "https://files.example/a/report.txt";
    view.onExternalResponse(view.session, download(url));
    // Downloads stay off until enabled, so nothing reaches Unity.
    assertTrue(unity().isEmpty());
    view.setDownloadsEnabled(true);
    view.onExternalResponse(view.session, download(url));
    view.onExternalResponse(view.session, download(url));
    // A second file with the same name gets " (1)" before its extension.
    List<String> paths = List.of(cacheFile("downloads/report.txt"), cacheFile("downloads/report (1).txt"));
    assertEquals(asList(url, url), asList(read(paths.get(0)), read(paths.get(1))));
    // Each download sends two events: i/2 picks the file, and i%2 gives progress and type 0 first,
    // then 1.
    for (int i = 0; i < 4; i++) {
      JSONObject event = new JSONObject(unity().get(i).substring("HandleDownloadProgressChanged ".length()));
      assertEquals(asList(paths.get(i / 2), i % 2, i % 2, "text/plain", url), asList(event.get("FilePath"), event.get("Progress"), event.get("Type"), event.get("ContentType"), event.get("Url")));
    }
    // A URL 300 characters longer adds only one message, five in all.
    view.onExternalResponse(view.session, download(url + "x".repeat(300)));
    assertEquals(5, unity().size());
    ShadowLog.clear();
    view.onExternalResponse(view.session, download("https://files.example/doc.pdf"));
    // A PDF response loads a cached page, and unity().get(1) is the URL change to that file, whose
    // text includes application/pdf.
    assertTrue(read(unity().get(1).substring("HandleUrlChanged file://".length())).contains("application/pdf"));
  }

  @Test
  public void handlesPopups() throws Exception {
    GeckoWebView view = view();
    // In the default popup mode no session is returned, and the popup URL loads in the view's own
    // session.
    assertNull(value(view.onNewSession(view.session, "https://popup.example/")));
    assertTrue(gecko().contains("GeckoSession.load https://popup.example/"));
    view.setPopupMode(1);
    // Mode 1 returns a new session, sharing the view's settings object, and passes it with its URL
    // to messageConsumer.
    GeckoSession popup = value(view.onNewSession(view.session, "https://popup.example/1"));
    assertEquals(List.of("https://popup.example/1", popup), asList(popups.get(0)));
    assertSame(view.session.getSettings(), popup.getSettings());
    view.setPopupMode(2);
    // Mode 2 returns no session but still reports the URL, paired with null.
    assertNull(value(view.onNewSession(view.session, "https://popup.example/2")));
    assertEquals(asList("https://popup.example/2", null), asList(popups.get(1)));
    ShadowLog.clear();
    GeckoWebView popupView = view(false, popup);
    // A view built on the popup session still sends HandleInitFinished, while that session's
    // runtime stays null.
    assertEquals(asList(popup, null, "HandleInitFinished "), asList(popupView.session, popup.runtime, unity().get(0)));
  }

  @Test
  public void setsUserAgents() throws Exception {
    GeckoSessionSettings one = view().session.getSettings();
    GeckoSessionSettings other = view().session.getSettings();
    GeckoWebView.instances.get(0).setUserAgent("One/1");
    // setUserAgent(false) sets mode 1 on its own view and keeps that view's override string, while
    // the other view stays without one.
    GeckoWebView.instances.get(0).setUserAgent(false);
    assertEquals(asList("One/1", 1, null), asList(one.userAgentOverride, one.userAgentMode, other.userAgentOverride));
    // The global agent reaches both existing views and views made afterwards.
    GeckoWebView.globallySetUserAgent("All/2");
    assertEquals(asList("All/2", "All/2", "All/2"), asList(one.userAgentOverride, other.userAgentOverride, view().session.getSettings().userAgentOverride));
    // Turning the global agent off clears the override and sets mode 1 on existing and new views
    // alike.
    GeckoWebView.globallySetUserAgent(false);
    assertEquals(asList(null, 1, 1), asList(other.userAgentOverride, other.userAgentMode, view().session.getSettings().userAgentMode));
  }

  @Test
  public void keepsSessionState() throws Exception {
    GeckoWebView view = view();
    // No state is known until the session reports one.
    assertNull(view.getSessionState());
    view.onSessionStateChange(view.session, new GeckoSession.SessionState("{\"history\":1}"));
    assertEquals("{\"history\":1}", view.getSessionState());
    // Restoring null makes no session call, so only the string is restored.
    view.restoreSessionState(null);
    view.restoreSessionState("{\"history\":2}");
    assertEquals(List.of("GeckoSession.restoreState {\"history\":2}"), gecko());
  }

  @Test
  public void reportsFocusedInputFields() throws Exception {
    GeckoWebView view = view();
    view.setFocused(true);
    // Focus is passed on to the session.
    assertTrue(view.session.focused);
    // Focused-field events are off by default, so this restart sends nothing.
    view.restartInput(view.session, 0);
    view.setFocusedInputFieldEventsEnabled(true);
    view.restartInput(view.session, 0);
    // With events on, restart reason 0 is reported as TEXT and 1 as NONE.
    view.restartInput(view.session, 1);
    view.setFocusedInputFieldEventsEnabled(false);
    // Once they are disabled again, restarts send nothing.
    view.restartInput(view.session, 0);
    assertEquals(List.of("HandleFocusedInputFieldChanged TEXT", "HandleFocusedInputFieldChanged NONE"), unity());
  }

  @Test
  public void reportsEngineEvents() throws Exception {
    GeckoWebView view = view();
    view.onCrash(view.session);
    view.onKill(view.session);
    view.onCloseRequest(view.session);
    // Crash and kill both send HandleTerminated with their cause; a close request sends an empty
    // message.
    assertEquals(List.of("HandleTerminated CRASHED", "HandleTerminated KILLED", "HandleCloseRequested "), unity());
  }

  @Test
  public void destroysTheWebview() throws Exception {
    view().destroy();
    // Destroying the view removes it from instances.
    assertTrue(GeckoWebView.instances.isEmpty());
    // Teardown order: deactivate, stop, destroy the display's surface, release the display, then
    // close the session.
    assertEquals(List.of("GeckoSession.setActive false", "GeckoSession.stop", "GeckoDisplay.surfaceDestroyed", "GeckoSession.releaseDisplay", "GeckoSession.close"), gecko());
  }

  @Test
  public void appliesGlobalSettings() throws Exception {
    // Before the runtime exists, preferences, pixel density and the XR context are accepted,
    // though density 0 is rejected with a message.
    assertTrue(GeckoWebView.setPreferences(Map.of("media.cubeb.sandbox", "true", "ui.example", "1")));
    assertEquals("Invalid pixel density: 0.0", GeckoWebView.setPixelDensity(0));
    assertNull(GeckoWebView.setPixelDensity(1.5f));
    GeckoWebView.setLocales(new String[] {"fr-FR"});
    GeckoWebView.setConsoleOutputEnabled(true);
    GeckoWebView.setEnterpriseRootsEnabled(true);
    GeckoWebView.setRemoteDebuggingEnabled(true);
    GeckoWebView.setDebugLoggingEnabled(true);
    assertTrue(GeckoWebView.setXRContext(42));
    GeckoWebView.setStorageEnabled(false);
    // runtime() makes the first request, and the settings checked next carry every value set
    // above.
    GeckoRuntime runtime = runtime();
    GeckoRuntimeSettings settings = runtime.getSettings();
    // Storage turned off shows as cleared storage flags of 512 here and as private mode for new
    // sessions below.
    assertEquals(asList(1.5f, true, true, true, true, true, "fr-FR", 42L, 512L), asList(settings.displayDensityOverride, settings.aboutConfigEnabled, settings.consoleOutput,
        settings.enterpriseRootsEnabled, settings.remoteDebuggingEnabled, settings.debugLogging, settings.locales[0], GeckoVRManager.externalContext, runtime.getStorageController().clearedFlags));
    // Preferences are written to a config file: a "prefs:" line, then one indented key: value line
    // per preference.
    List<String> lines = asList(read(settings.configFilePath).split("\n"));
    assertEquals("prefs:", lines.get(0));
    // Two more preferences are added beside the two given; the lines are sorted because Map.of has
    // no fixed order.
    assertEquals(List.of("  media.cubeb.sandbox: true", "  security.fileuri.strict_origin_policy: false", "  security.webauth.webauthn: false", "  ui.example: 1"), lines.subList(1, 5).stream().sorted().collect(toList()));
    assertTrue(view().session.getSettings().usePrivateMode);
    // Once the runtime exists, preferences, density and the XR context are refused.
    assertFalse(GeckoWebView.setPreferences(Map.of("a", "b")));
    assertTrue(GeckoWebView.setPixelDensity(2f).startsWith("The pixel density cannot be changed"));
    assertFalse(GeckoWebView.setXRContext(1));
    // Locales, console output, enterprise roots and remote debugging still change the running
    // runtime's settings.
    GeckoWebView.setLocales(new String[] {"ja-JP"});
    GeckoWebView.setConsoleOutputEnabled(false);
    GeckoWebView.setEnterpriseRootsEnabled(false);
    GeckoWebView.setRemoteDebuggingEnabled(false);
    assertEquals(asList("ja-JP", false, false, false), asList(settings.locales[0], settings.consoleOutput, settings.enterpriseRootsEnabled, settings.remoteDebuggingEnabled));
  }

  @Test
  public void servesTheRuntime() throws Exception {
    // The runtime must exist before extensions are installed; its own setup logs are cleared.
    runtime();
    ShadowLog.clear();
    GeckoWebView.ensureBuiltInExtension("resource://android/assets/meltatia-webview-gecko-extension/", "agent@example");
    // A path with no extension behind it logs "not installed" and does not throw.
    GeckoWebView.ensureBuiltInExtension("resource://android/assets/missing/", "missing@example");
    assertEquals("WebExtension installed: resource://android/assets/meltatia-webview-gecko-extension/", gecko().get(0));
    assertTrue(gecko().get(1).startsWith("WebExtension not installed: resource://android/assets/missing/"));
  }

  @Test
  public void pausesAndResumesAllViews() throws Exception {
    GeckoWebView first = view();
    GeckoWebView second = view();
    // pauseAll and resumeAll reach every view in instances.
    GeckoWebView.pauseAll();
    assertEquals(asList(false, false), asList(first.session.active, second.session.active));
    GeckoWebView.resumeAll();
    assertEquals(asList(true, true), asList(first.session.active, second.session.active));
  }

  @Test
  public void namesDownloads() throws Exception {
    GeckoWebView view = view();
    view.setDownloadsEnabled(true);
    // The names come from a quoted filename, a UTF-8 percent-encoded filename*, the last path
    // segment and a filename with ../ parts, followed by a data: URL and a URL ending in a slash,
    // which offer none.
    for (WebResponse response : List.of(download("https://f.example/x", "attachment; filename=\"quoted name.txt\""), download("https://f.example/x", "attachment; filename*=UTF-8''na%C3%AFve%20file.txt"),
        download("https://f.example/dir/segment.bin"), download("https://f.example/x", "attachment; filename=\"../../escape.txt\""), download("data:text/plain,hi"), download("https://f.example/"))) {
      view.onExternalResponse(view.session, response);
    }
    // Sorted, names 2 to 5 are the named files, with the ../ parts dropped so escape.txt is saved
    // inside downloads; the first name is download- followed by digits.
    List<String> names = asList(new File(cacheFile("downloads")).list()).stream().sorted().collect(toList());
    assertEquals(List.of("escape.txt", "naïve file.txt", "quoted name.txt", "segment.bin"), names.subList(2, 6));
    assertTrue(names.get(0), names.get(0).matches("download-\\d+"));
  }

  @Test
  public void resolvesAssetUrls() throws Exception {
    GeckoWebView view = view();
    String copy = "GeckoSession.load file://" + cacheFile("LoadUrl/meltatia-webview-gecko-extension/manifest.json");
    view.loadUrl("file:///android_asset/meltatia-webview-gecko-extension/manifest.json?v=1#top");
    view.loadUrl("file:///android_asset/meltatia-webview-gecko-extension/manifest.json#top");
    // A jar: URL into the APK's assets resolves to the same copy.
    view.loadUrl("jar:file:///data/app/base.apk!/assets/meltatia-webview-gecko-extension/manifest.json");
    view.loadUrl("file:///android_asset/missing.html");
    assertEquals(List.of(copy + "?v=1#top", copy + "#top", copy, "GeckoSession.load resource://android/assets/missing.html"),
        gecko().stream().filter(line -> line.startsWith("GeckoSession.load")).collect(toList()));
    // The copy brings along the asset's whole folder, not only the requested file.
    assertTrue(read(cacheFile("LoadUrl/meltatia-webview-gecko-extension/browser-agent.js")).contains("connectNative(\"meltatia.browserAgent\")"));
  }

  @Test
  public void answersPermissionRequests() throws Exception {
    // The XR context is set here so that XR requests can be granted.
    GeckoWebView.setXRContext(7);
    PermissionDelegate permissions = view().session.getPermissionDelegate();
    List<Object> answers = new ArrayList<>();
    // Location is refused while geolocation is off; once it is on, a request that includes CAMERA
    // is still refused and one with coarse location is granted.
    for (String permission : new String[] {"ACCESS_FINE_LOCATION", "CAMERA", "ACCESS_COARSE_LOCATION"}) {
      PermissionDelegate.Callback callback = new PermissionDelegate.Callback();
      permissions.onAndroidPermissionsRequest(null, new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission." + permission}, callback);
      answers.add(callback.granted);
      GeckoWebView.setGeolocationEnabled(true);
    }
    // Before autoplay and DRM are enabled, inaudible autoplay and XR are allowed but audible
    // autoplay and DRM key access are not; afterwards all four are allowed.
    for (int enabled = 0; enabled < 2; enabled++) {
      for (int kind : new int[] {PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE, PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE, PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS, PermissionDelegate.PERMISSION_XR}) {
        answers.add(value(permissions.onContentPermissionRequest(null, new ContentPermission("https://a.example/", kind))) == ContentPermission.VALUE_ALLOW);
      }
      GeckoWebView.setAutoplayEnabled(true);
      GeckoWebView.setDrmEnabled(true);
    }
    assertEquals(List.of(false, false, true, true, false, false, true, true, true, true, true), answers);
    MediaSource camera = new MediaSource("camera0");
    MediaCallback media = new MediaCallback();
    // granted starts non-null so the test can show that a refusal sets it to null.
    media.granted = new MediaSource[0];
    permissions.onMediaPermissionRequest(null, "https://a.example/", new MediaSource[] {camera}, null, media);
    assertNull(media.granted);
    GeckoWebView.setCameraAndMicrophoneEnabled(true);
    permissions.onMediaPermissionRequest(null, "https://a.example/", new MediaSource[] {camera, new MediaSource("camera1")}, null, media);
    // With camera and microphone enabled, only the first of the two video sources is granted, and
    // the second slot stays null.
    assertArrayEquals(new Object[] {camera, null}, media.granted);
  }

}
