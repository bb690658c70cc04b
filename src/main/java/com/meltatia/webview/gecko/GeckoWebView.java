/*
 * Drives one Gecko browser session for a Unity scene. Pages render into a Surface backed either by
 * a SurfaceTexture on a GL texture or by an ImageReader whose frames become Vulkan images, and
 * Unity input becomes MotionEvents, key events or injected JavaScript. The instance is the
 * session's content, navigation, progress, prompt, text-input and media delegate, and reports back
 * through UnitySendMessage to a named object. Static fields hold the single lazily created
 * GeckoRuntime, its pending settings and the initialized instances, so runtime-wide setters must
 * run before the first view starts the runtime. Scripts travel over a WebExtension port and queue
 * until the top-level port connects.
 */
package com.meltatia.webview.gecko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoVRManager;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.ScreenLength;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

public class GeckoWebView implements GeckoSession.ContentDelegate, GeckoSession.NavigationDelegate, GeckoSession.ProgressDelegate,
                                     GeckoSession.PromptDelegate, GeckoSession.TextInputDelegate, ImageReader.OnImageAvailableListener,
                                     MediaSession.Delegate, WebExtension.MessageDelegate, WebExtension.PortDelegate, SurfaceTexture.OnFrameAvailableListener {
  /**
   * Counts frames the SurfaceTexture has signalled since updateTexture last drained it;
   * onFrameAvailable increments it and updateTexture swaps it to 0 and latches that many frames.
   */
  private AtomicInteger frameCounter = new AtomicInteger(0);
  public boolean canGoBack() {
    return this.canGoBack;
  }
  public boolean canGoForward() {
    return this.canGoForward;
  }
  /**
   * Delivers the page as PNG bytes; an empty array means either no page has finished its first
   * load yet or capturePixels failed, so callers must treat zero length as no image.
   */
  public void captureScreenshot(Consumer<ByteArrayResult> callback) {
    GeckoWebView.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!pageLoaded) {
          callback.accept(new ByteArrayResult(new byte[]{}));
          return;
        }
        display.capturePixels().then(new GeckoResult.OnValueListener<Bitmap, Void>() {
          @Override
          public GeckoResult<Void> onValue(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] data = stream.toByteArray();
            callback.accept(new ByteArrayResult(data));
            // Recycling after compression is possible because the callback receives only the
            // encoded bytes, never the bitmap.
            bitmap.recycle();
            return GeckoResult.fromValue(null);
          }
        }, new GeckoResult.OnExceptionListener<Void>() {
          @Override
          public GeckoResult<Void> onException(Throwable t) {
            Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + t);
            callback.accept(new ByteArrayResult(new byte[]{}));
            return GeckoResult.fromValue(null);
          }
        });
      }
    });
  }
  /**
   * Cached from onCanGoBack and onCanGoForward, so the getters answer without asking Gecko.
   */
  private boolean canGoBack;
  private boolean canGoForward;
  public void clearFindMatches() {
    session.getFinder().clear();
  }
  /**
   * With viaJavaScript the page script gets coordinates multiplied by zoomFactor only, e.g. x=100
   * at zoomFactor 0.9 sends 90, while the native path uses scaleToPixels, which also applies
   * pixelDensity or the fullscreen scale.
   */
  public void click(int x, int y, boolean viaJavaScript) {
    if (viaJavaScript) {
      executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.click(%d, %d);", (int) (x * zoomFactor), (int) (y * zoomFactor)), null);
      return;
    }
    runOnUiThread(() -> {
      int pixelX = scaleToPixels(x);
      int pixelY = scaleToPixels(y);
      // One MotionEvent is reused: a mouse down and up at the point form the click, then its
      // action and location are changed to a hover move at 0,0.
      MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, pixelX, pixelY, 0);
      session.getPanZoomController().onMouseEvent(motionEvent);
      motionEvent.setAction(MotionEvent.ACTION_UP);
      session.getPanZoomController().onMouseEvent(motionEvent);
      motionEvent.setAction(MotionEvent.ACTION_HOVER_MOVE);
      motionEvent.setLocation(0, 0);
      session.getPanZoomController().onMotionEvent(motionEvent);
    });
  }
  /**
   * Remembered so onPortMessage can re-send the disabled state whenever a new page agent reports
   * ready.
   */
  private boolean consoleMessageEventsEnabled;
  /**
   * Removes the view from instances at once, then tears down on the UI thread in order: deactivate
   * and stop the session, tell the display its surface is gone before releasing the display, close
   * the session, then release the surfaces and reader; audio focus recovery runs last if enabled.
   */
  public void destroy() {
    instances.remove(this);
    runOnUiThread(() -> {
      session.setActive(false);
      session.stop();
      display.surfaceDestroyed();
      session.releaseDisplay(display);
      session.close();
      fallbackSurface.release();
      if (surfaceTexture != null) {
        surfaceTexture.release();
      }
      if (imageReader != null) {
        imageReader.close();
      }
      recoverAudioFocus("GeckoSession closed");
    });
  }
  /**
   * When false, onExternalResponse drops non-PDF responses without writing anything.
   */
  private boolean downloadsEnabled;
  /**
   * Synchronized with onConnect and onDisconnect so the port check and the queueing or posting
   * happen as one step. Until a top-level port exists, each call is stored as a script and
   * callback id pair; resultCallbackId is added to the message only when it is non-null.
   */
  public synchronized void executeJavaScript(String javaScript, String resultCallbackId) {
    if (this.port == null) {
      this.pendingScripts.add(new String[] {javaScript, resultCallbackId});
      return;
    }
    try {
      JSONObject message = new JSONObject();
      message.put("type", "meltatia.executeJavaScript");
      message.put("javaScript", javaScript);
      if (resultCallbackId != null) {
        message.put("resultCallbackId", resultCallbackId);
      }
      this.port.postMessage(message);
    } catch (JSONException e) {
      Log.e("3D WebView", "A JSONException occurred.", e);
    }
  }
  /**
   * A forward search passes 0 as flags and a backward one FINDER_FIND_BACKWARDS. Unity gets
   * "id,total,index" with a zero-based index: 5 matches with Gecko's current at 3 give "id,5,2"; a
   * failure gives "id,0,0".
   */
  public void find(final String searchTerm, boolean forward, final String callbackId) {
    session.getFinder().find(searchTerm, forward ? 0 : GeckoSession.FINDER_FIND_BACKWARDS).then(
      new GeckoResult.OnValueListener<GeckoSession.FinderResult, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoSession.FinderResult result) {
          String callbackArg = String.format("%s,%d,%d", callbackId, result.total, result.current - 1);
          sendUnityMessage("HandleFindResult", callbackArg);
          return GeckoResult.fromValue(null);
        }
      },
      new GeckoResult.OnExceptionListener<Void>() {
        @Override
        public GeckoResult<Void> onException(Throwable t) {
          Log.e("3D WebView", "An exception occurred while calling SessionFinder.find: " + t);
          sendUnityMessage("HandleFindResult", String.format("%s,0,0", callbackId));
          return GeckoResult.fromValue(null);
        }
      }
    );
  }
  /**
   * Set while a media element is fullscreen; when non-null, surface size and input scaling use
   * computeScaleFactor from its width and height instead of pixelDensity and zoomFactor.
   */
  private MediaSession.ElementMetadata fullscreenMetadata;
  public GeckoSession getGeckoSession() {
    return this.getNativeWebView();
  }
  public GeckoSession getNativeWebView() {
    return this.session;
  }
  /**
   * Returns the page's raw pixels flipped vertically at 4 bytes per pixel as copyPixelsToBuffer
   * writes them, so the size assumes a 32-bit bitmap: an 800x600 capture yields 1,920,000 bytes.
   * An empty array means not yet loaded or capture failed.
   */
  public void getRawTextureData(Consumer<ByteArrayResult> callback) {
    GeckoWebView.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!pageLoaded) {
          callback.accept(new ByteArrayResult(new byte[]{}));
          return;
        }
        display.capturePixels().then(new GeckoResult.OnValueListener<Bitmap, Void>() {
          @Override
          public GeckoResult<Void> onValue(Bitmap bitmap) {
            Matrix flip = new Matrix();
            // Scaling Y by -1 around the vertical centre mirrors the rows, so the first row in the
            // buffer is the page's bottom row.
            flip.postScale(1f, -1f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * flippedBitmap.getHeight() * 4);
            flippedBitmap.copyPixelsToBuffer(buffer);
            callback.accept(new ByteArrayResult(buffer.array()));
            return GeckoResult.fromValue(null);
          }
        }, new GeckoResult.OnExceptionListener<Void>() {
          @Override
          public GeckoResult<Void> onException(Throwable t) {
            Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + t);
            callback.accept(new ByteArrayResult(new byte[]{}));
            return GeckoResult.fromValue(null);
          }
        });
      }
    });
  }
  /**
   * Returns the last state Gecko reported through onSessionStateChange in string form, or null
   * before any report; restoreSessionState accepts this string back.
   */
  public String getSessionState() {
    return this.sessionState == null ? null : this.sessionState.toString();
  }
  public void goBack() {
    session.goBack();
  }
  public void goForward() {
    session.goForward();
  }
  /**
   * Package-visible so SessionInitListener can store the acquired display; it is null until then,
   * which makes refreshDisplaySurface do nothing.
   */
  GeckoDisplay display;
  private boolean focusedInputFieldEventsEnabled;
  /**
   * keyDown and keyUp each send one phase, while sendKey sends both with no modifiers; for plain
   * characters only the down phase commits text.
   */
  public void keyDown(String keyString, int modifiers) {
    dispatchKeyEvent(keyString, true, false, modifiers);
  }
  /**
   * Virtual keyboard map that keyCodeForString uses for strings that are not named keys.
   */
  private KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
  public void keyUp(String keyString, int modifiers) {
    dispatchKeyEvent(keyString, false, true, modifiers);
  }
  /**
   * True between onPageStart and onPageStop once the first page stop has passed; it gates progress
   * events.
   */
  private boolean loading;
  /**
   * Button from the last native pointerDown, reused as the button state of hover moves; pointerUp
   * does not reset it.
   */
  private int pointerButton = MotionEvent.BUTTON_PRIMARY;
  public void loadHtml(String html) {
    loadUrl(this.writeBytesToCacheUrl(html.getBytes()));
  }
  public void loadUrl(String url) {
    this.loadUrl(url, null);
  }
  /**
   * An Accept-Language header only causes an error log and is still passed to Gecko with the rest.
   * Headers go through the unrestricted header filter, and asset URLs are first copied into the
   * cache by resolveAssetUrl.
   */
  public void loadUrl(String url, Map<String, String> headers) {
    if (headers != null) {
      for (String key : headers.keySet()) {
        if (key.toLowerCase().equals("accept-language")) {
          Log.e("3D WebView", "An Accept-Language header was passed to LoadUrl(url, headers), but in order to set the Accept-Language header for Gecko, the AndroidGeckoWebView.SetLocales() method must be used instead: https://developer.example/webview/AndroidGeckoWebView#SetLocales");
        }
      }
    }
    runOnUiThread(() -> {
      GeckoSession.Loader loader = new GeckoSession.Loader().uri(resolveAssetUrl(url));
      if (headers != null) {
        loader.additionalHeaders(headers).headerFilter(GeckoSession.HEADER_FILTER_UNRESTRICTED_UNSAFE);
      }
      session.load(loader);
    });
  }
  /**
   * Scripts and callback ids waiting for a top-level port; only touched inside the synchronized
   * executeJavaScript and onConnect.
   */
  private ArrayList<String[]> pendingScripts = new ArrayList<>();
  /**
   * False until the first onPageStop; while false, page start and finish events are swallowed,
   * location changes are not reported and captures return empty arrays.
   */
  private boolean pageLoaded;
  /**
   * With reset the given coordinates are ignored and the hover goes to 0,0.
   */
  public void movePointer(int x, int y, boolean reset) {
    if (reset) {
      x = 0;
      y = 0;
    }
    this.sendPointerEvent(MotionEvent.ACTION_HOVER_MOVE, x, y, this.pointerButton);
  }
  /**
   * Keeps the active media session so setAudioMuted can reach it, and applies a mute that was
   * requested before any media started; failures from muteAudio are only logged.
   */
  @Override
  public void onActivated(GeckoSession session, MediaSession mediaSession) {
    this.mediaSession = mediaSession;
    if (this.mediaSession.isActive() && this.audioMuted) {
      try {
        this.mediaSession.muteAudio(this.audioMuted);
      } catch (Exception e) {
        Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + e);
      }
    }
  }
  /**
   * Decides in a fixed order: an app alert handler takes the prompt and it is dismissed whatever
   * the handler passes back; otherwise disabled native dialogs dismiss silently; then
   * suppressDialogs dismisses with a warning; only then is a native dialog shown. The returned
   * result stays pending until one of these completes it.
   */
  @Override
  public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onAlertPrompt(GeckoSession session, GeckoSession.PromptDelegate.AlertPrompt prompt) {
    GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
    if (scriptAlertHandler != null) {
      this.scriptAlertHandler.accept(prompt.message, new Consumer<Boolean>() {
        @Override
        public void accept(Boolean t) {
          result.complete(prompt.dismiss());
        }
      });
      return result;
    }
    if (!this.nativeDialogsEnabled) {
      result.complete(prompt.dismiss());
      return result;
    }
    if (this.suppressDialogs) {
      logPopupWarning("alert", "ScriptAlerted");
      result.complete(prompt.dismiss());
      return result;
    }
    // The OK button has no click listener; however the dialog closes, the dismiss listener
    // installed by createDismissableDialog completes the prompt.
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity)
      .setTitle(prompt.title)
      .setMessage(prompt.message)
      .setPositiveButton(android.R.string.ok, null);
    AlertDialog dialog = createDismissableDialog(dialogBuilder, prompt, result);
    dialog.show();
    return result;
  }
  /**
   * Without a handler the prompt is dismissed at once. Otherwise the handler gets the host (empty
   * when Gecko gave no URI), a proxy flag from the PROXY bit and two callbacks, and the prompt
   * stays pending until the app confirms with credentials or cancels.
   */
  @Override
  public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onAuthPrompt(GeckoSession session, GeckoSession.PromptDelegate.AuthPrompt prompt) {
    if (this.authRequestHandler == null) {
      return GeckoResult.fromValue(prompt.dismiss());
    }
    GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
    AuthRequest authRequest = new AuthRequest();
    String uriString = prompt.authOptions.uri;
    authRequest.host = uriString == null ? "" : Uri.parse(uriString).getHost();
    authRequest.isProxy = (prompt.authOptions.flags & GeckoSession.PromptDelegate.AuthPrompt.AuthOptions.Flags.PROXY) > 0;
    authRequest.credentialsCallback = new BiConsumer<String, String>() {
      @Override
      public void accept(String username, String password) {
        result.complete(prompt.confirm(username, password));
      }
    };
    authRequest.cancelCallback = () -> {
      result.complete(prompt.dismiss());
    };
    this.authRequestHandler.accept(authRequest);
    return result;
  }
  /**
   * Always allows leaving the page, so beforeunload handlers never block navigation or show a
   * dialog.
   */
  @Override
  public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onBeforeUnloadPrompt(GeckoSession session, GeckoSession.PromptDelegate.BeforeUnloadPrompt prompt) {
    GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
    result.complete(prompt.confirm(AllowOrDeny.ALLOW));
    return result;
  }
  /**
   * Follows the same order as onAlertPrompt. The confirm handler's true maps to POSITIVE and false
   * to a dismissal; in the native dialog OK maps to POSITIVE, Cancel to NEGATIVE and any other
   * button to a dismissal.
   */
  @Override
  public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onButtonPrompt(GeckoSession session, GeckoSession.PromptDelegate.ButtonPrompt prompt) {
    GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
    if (scriptConfirmHandler != null) {
      this.scriptConfirmHandler.accept(prompt.message, new Consumer<Boolean>() {
        @Override
        public void accept(Boolean t) {
          result.complete(t ? prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.POSITIVE) : prompt.dismiss());
        }
      });
      return result;
    }
    if (!this.nativeDialogsEnabled) {
      result.complete(prompt.dismiss());
      return result;
    }
    if (this.suppressDialogs) {
      logPopupWarning("confirm", "ScriptConfirmRequested");
      result.complete(prompt.dismiss());
      return result;
    }
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity)
      .setTitle(prompt.title)
      .setMessage(prompt.message);
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            result.complete(prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.POSITIVE));
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            result.complete(prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.NEGATIVE));
            break;
          default:
            result.complete(prompt.dismiss());
        }
      }
    };
    dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
    dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
    AlertDialog dialog = this.createDismissableDialog(dialogBuilder, prompt, result);
    dialog.show();
    return result;
  }
  /**
   * Handlers set by the app; while null, auth and file prompts are dismissed and alert and confirm
   * fall back to the native-dialog checks.
   */
  private Consumer<AuthRequest> authRequestHandler;
  /**
   * Desired mute state, kept so onActivated can apply it to media sessions that start later.
   */
  private boolean audioMuted;
  @Override
  public void onCanGoBack(GeckoSession session, boolean canGoBack) {
    this.canGoBack = canGoBack;
  }
  @Override
  public void onCanGoForward(GeckoSession session, boolean canGoForward) {
    this.canGoForward = canGoForward;
  }
  @Override
  public void onCloseRequest(GeckoSession session) {
    sendUnityMessage("HandleCloseRequested", "");
  }
  /**
   * Every port gets this instance as its delegate, so subframe messages still reach onPortMessage,
   * but only a top-level port becomes the target for executeJavaScript.
   */
  @Override
  public synchronized void onConnect(WebExtension.Port port) {
    port.setDelegate(this);
    if (!port.sender.isTopLevel()) {
      return;
    }
    this.port = port;
    // Execute any pending executeJavaScript() calls that were dispatched before the WebExtension was ready.
    if (pendingScripts.size() > 0) {
      // Copying and clearing first leaves the queue empty during the replay; since port is now
      // set, each replayed executeJavaScript posts directly instead of queueing again.
      ArrayList<String[]> pendingScriptsClone = (ArrayList<String[]>) pendingScripts.clone();
      pendingScripts.clear();
      for (String[] script : pendingScriptsClone) {
        executeJavaScript(script[0], script[1]);
      }
    }
  }
  /**
   * Crash and kill are both reported to Unity as HandleTerminated, with CRASHED or KILLED; nothing
   * here restarts the session.
   */
  @Override
  public void onCrash(GeckoSession session) {
    Log.e("3D WebView", "GeckoSession.ContentDelegate.onCrash() was called, which indicates that the browser crashed.");
    sendUnityMessage("HandleTerminated", "CRASHED");
  }
  /**
   * Clears the stored media session only if it is the one being deactivated, so a newer active
   * session is kept.
   */
  @Override
  public void onDeactivated(GeckoSession session, MediaSession mediaSession) {
    if (this.mediaSession == mediaSession) {
      this.mediaSession = null;
    }
    recoverAudioFocus("MediaSession deactivated");
  }
  /**
   * Only the top-level port in use is cleared; subframe ports closing leave it alone. After
   * clearing, scripts queue until the next top-level connect.
   */
  @Override
  public synchronized void onDisconnect(WebExtension.Port port) {
    if (port == this.port) {
      this.port = null;
    }
  }
  /**
   * Any URI containing .pdf, even in its query, is read fully into memory, cached and shown
   * through the PdfHtml page whether or not downloads are enabled. Other responses are saved only
   * when downloads are enabled, and Unity is told when saving starts and when it completes.
   */
  @Override
  public void onExternalResponse(GeckoSession session, WebResponse response) {
    // PDF responses are written to the cache and displayed through an HTML page.
    if (response.uri.indexOf(".pdf") != -1) {
      try (InputStream inputStream = response.body) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[10240];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
          byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        byte[] pdfBytes = byteArrayOutputStream.toByteArray();
        String pdfUrl = writeBytesToCacheUrl(pdfBytes);
        String html = PdfHtml.forUrl(pdfUrl);
        loadHtml(html);
      } catch (IOException e) {
        Log.e("3D WebView", "An exception occurred while downloading the PDF.", e);
      }
      return;
    }
    if (!downloadsEnabled) {
      return;
    }
    String mimeType = response.headers.get("content-type");
    String contentDisposition = response.headers.get("content-disposition");
    String filename = null;
    // The name comes from, in order: the quoted filename="..." parameter, the percent-encoded
    // filename*=UTF-8'' form, the URL's last path segment, then a generated name; e.g.
    // filename*=UTF-8''my%20file.txt decodes to "my file.txt".
    if (contentDisposition != null) {
      Matcher filenameMatcher = contentDispositionPattern.matcher(contentDisposition);
      if (filenameMatcher.find()) {
        filename = filenameMatcher.group(1);
      } else {
        Matcher encodedFilenameMatcher = encodedFilenamePattern.matcher(contentDisposition);
        if (encodedFilenameMatcher.find()) {
          String encodedString = encodedFilenameMatcher.group(1);
          try {
            filename = URLDecoder.decode(encodedString, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            // Leave the filename unset so that a fallback name is used.
          }
        }
      }
    }
    // Fall back to using the segment after the last slash in the URL for the filename.
    if (filename == null && !response.uri.startsWith("data:") && !response.uri.startsWith("blob:")) {
      try {
        URL url = new URL(response.uri);
        String path = url.getPath();
        if (path != null && path.length() > 0) {
          // Splitting keeps a leading empty segment: "/files/report.csv" gives ["", "files",
          // "report.csv"] and so "report.csv". A path of just "/" splits to an empty array,
          // leaving filename null for the generated name.
          String[] segments = path.split("/");
          if (segments.length == 1) {
            filename = path;
          } else if (segments.length > 1) {
            filename = segments[segments.length - 1];
          }
        }
      } catch (MalformedURLException e) {
        Log.e("3D WebView", "MalformedURLException while preparing a download", e);
      }
    }
    // Use a generic name like "download-019318504011911" for the filename.
    if (filename == null) {
      filename = "download-" + System.nanoTime();
    }
    // Keep only the last path segment so that the file stays inside the downloads directory.
    filename = new File(filename).getName();
    // Downloads go under the app cache in Meltatia.WebView/downloads; writeStreamToFile creates
    // the directory when needed.
    String downloadDirectoryPath = getAppContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/downloads";
    String filePath = downloadDirectoryPath + "/" + filename;
    // Each pass rebuilds the path from the original name, inserting " (n)" before the first dot:
    // with report.csv and report (1).csv present the file becomes report (2).csv, and
    // archive.tar.gz becomes archive (1).tar.gz.
    for (int duplicateCount = 0; new File(filePath).exists(); duplicateCount++) {
      String suffix = String.format(" (%d)", duplicateCount + 1);
      int extensionIndex = filename.indexOf(".");
      filePath = extensionIndex == -1 ? downloadDirectoryPath + "/" + filename + suffix : downloadDirectoryPath + "/" + filename.substring(0, extensionIndex) + suffix + filename.substring(extensionIndex);
    }
    // Both events share one random Id and the file path; Type 0 with Progress 0 marks the start
    // and Type 1 with Progress 1 the completion. A failed write logs and returns after the start
    // event, so Unity gets no completion for it.
    try {
      JSONObject eventData = new JSONObject();
      eventData.put("ContentType", mimeType);
      eventData.put("FilePath", filePath);
      eventData.put("Id", UUID.randomUUID().toString());
      eventData.put("Progress", 0);
      eventData.put("Type", 0);
      eventData.put("Url", response.uri);
      sendUnityMessage("HandleDownloadProgressChanged", eventData.toString());
      try {
        writeStreamToFile(response.body, filePath);
      } catch (IOException e) {
        Log.e("3D WebView", "An IOException occurred while processing a download", e);
        return;
      }
      eventData.put("Progress", 1);
      eventData.put("Type", 1);
      sendUnityMessage("HandleDownloadProgressChanged", eventData.toString());
    } catch (JSONException e) {
      Log.e("3D WebView", "A JSONException occurred while processing a download", e);
    }
  }
  private Consumer<FileSelectionRequest> fileSelectionHandler;
  @Override
  public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onFilePrompt(GeckoSession session, GeckoSession.PromptDelegate.FilePrompt prompt) {
    if (this.fileSelectionHandler == null) {
      return GeckoResult.fromValue(prompt.dismiss());
    }
    GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result = new GeckoResult<>();
    FileSelectionRequest fileSelectionRequest = new FileSelectionRequest();
    fileSelectionRequest.acceptFilters = prompt.mimeTypes;
    fileSelectionRequest.multipleAllowed = prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.MULTIPLE;
    fileSelectionRequest.cancelCallback = () -> {
      result.complete(prompt.dismiss());
    };
    fileSelectionRequest.continueCallback = new Consumer<String[]>() {
      @Override
      public void accept(String[] filePaths) {
        Uri[] uris = new Uri[filePaths.length];
        for (int i = 0; i < filePaths.length; i++) {
          File file = new File(filePaths[i]);
          uris[i] = Uri.fromFile(file);
        }
        result.complete(prompt.confirm(getAppContext(), uris));
      }
    };
    this.fileSelectionHandler.accept(fileSelectionRequest);
    return result;
  }
  /**
   * Each new frame bumps frameCounter; while rendering is off the frame is also flagged so
   * setRenderingEnabled(true) can latch it later.
   */
  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    try {
      frameCounter.incrementAndGet();
      if (!renderingEnabled.get()) {
        texturePending = true;
      }
      // When continuousRender is enabled, frames are consumed in render() instead.
      if (!continuousRender) {
        updateTexture();
      }
    } catch (Exception e) {
      Log.e("3D WebView", "An unexpected exception occurred in onFrameAvailable", e);
    }
  }
  /**
   * Entering fullscreen stores the element's size so applyDisplaySize resizes the surface through
   * computeScaleFactor; leaving clears it and the size returns to base size times pixelDensity and
   * zoomFactor.
   */
  @Override
  public void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enterFullScreen, MediaSession.ElementMetadata metaData) {
    this.fullscreenMetadata = enterFullScreen ? metaData : null;
    this.applyDisplaySize();
  }
  /**
   * The reader holds one image, so the image and its HardwareBuffer are closed right after the
   * Vulkan image is made; an unclosed image would make the next acquire fail. The handle goes to
   * Unity as an unsigned decimal string, so values above Long.MAX_VALUE stay positive.
   */
  @Override
  public void onImageAvailable(ImageReader imageReader) {
    Image image = imageReader.acquireNextImage();
    if (image == null) {
      return;
    }
    HardwareBuffer hardwareBuffer = null;
    try {
      hardwareBuffer = image.getHardwareBuffer();
      long textureHandle = createVulkanImage(hardwareBuffer);
      image.close();
      hardwareBuffer.close();
      sendUnityMessage("HandleTextureChanged", Long.toUnsignedString(textureHandle));
    } catch (IllegalStateException exception) {
      Log.e("3D WebView", "An exception occurred in onImageAvailable()", exception);
      image.close();
      if (hardwareBuffer != null) {
        hardwareBuffer.close();
      }
    }
  }
  @Override
  public void onKill(GeckoSession session) {
    Log.e("3D WebView", "GeckoSession.ContentDelegate.onKill() was called, which indicates the browser process was killed.");
    sendUnityMessage("HandleTerminated", "KILLED");
  }
  /**
   * Other errors are turned into a constant name, reported as a URL change plus a HandleLoadFailed
   * "name,url" message, and null is returned instead of an error page URI.
   */
  @Override
  public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
    if (error.code == WebRequestError.ERROR_SECURITY_BAD_CERT && GeckoWebView.ignoreCertificateErrors) {
      // Inject script to mark the cert exception and reload the page.
      return GeckoResult.fromValue("data:text/html,<script>document.addCertException(true);location.reload()</script>");
    }
    String errorName = this.errorCodeToName(error);
    Log.w("3D WebView", String.format("Page load failed with error code: %s, url: %s", errorName, uri));
    this.notifyUrlChanged(uri);
    this.notifyLoadFailed(errorName, uri);
    return null;
  }
  /**
   * A URI passes only if it starts with an allowed scheme followed by a colon, so "httpx:" does
   * not match "http"; a denied "mailto:x" is reported as "ERROR_UNKNOWN_PROTOCOL,mailto:x".
   */
  @Override
  public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, GeckoSession.NavigationDelegate.LoadRequest request) {
    String uri = request.uri;
    // Block loads to unsupported URLs.
    for (String scheme : supportedSchemes) {
      if (uri.startsWith(scheme + ":")) {
        return GeckoResult.fromValue(AllowOrDeny.ALLOW);
      }
    }
    // Notify the application that the load failed.
    this.notifyUrlChanged(uri);
    this.notifyLoadFailed("ERROR_UNKNOWN_PROTOCOL", uri);
    return GeckoResult.fromValue(AllowOrDeny.DENY);
  }
  /**
   * Location changes before the first page stop are ignored; later ones go through
   * notifyUrlChanged, which drops repeats of the current URL.
   */
  public void onLocationChange(GeckoSession session, String url) {
    if (this.pageLoaded) {
      this.notifyUrlChanged(url);
    }
  }
  /**
   * GeckoView calls this overload; it forwards to the two-argument version and ignores the
   * permission list.
   */
  @Override
  public void onLocationChange(GeckoSession session, String url, List<GeckoSession.PermissionDelegate.ContentPermission> perms) {
    this.onLocationChange(session, url);
  }
  /**
   * LOAD_IN_NEW_WEBVIEW makes an unopened session with this session's settings, hands it with the
   * URI to messageConsumer and returns it to Gecko for the new window; the other modes return null
   * so no window is created, and NOTIFY_WITHOUT_LOADING passes a null session.
   */
  @Override
  public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
    switch (this.popupMode) {
      case LOAD_IN_NEW_WEBVIEW: {
        GeckoSession newWindowSession = createSession(this.session.getSettings());
        this.messageConsumer.accept(uri, newWindowSession);
        return GeckoResult.fromValue(newWindowSession);
      }
      case LOAD_IN_ORIGINAL_WEBVIEW:
        this.loadUrl(uri);
        return GeckoResult.fromValue(null);
      case NOTIFY_WITHOUT_LOADING:
        this.messageConsumer.accept(uri, null);
        return GeckoResult.fromValue(null);
      default:
        Log.e("3D WebView", String.format("Unrecognized popup mode: %s", this.popupMode));
        return GeckoResult.fromValue(null);
    }
  }
  /**
   * pageUrl and loading are set here and cleared in onPageStop; nothing is reported until
   * pageLoaded is true.
   */
  @Override
  public void onPageStart(GeckoSession session, String url) {
    if (!this.pageLoaded) {
      return;
    }
    pageUrl = url;
    loading = true;
    sendUnityMessage("HandleLoadStarted", "");
  }
  /**
   * Set from the constructor; when true, native alert and confirm dialogs are replaced by a logged
   * warning and a dismissal.
   */
  private boolean suppressDialogs;
  /**
   * The very first stop after creation only sets pageLoaded, so that load sends neither
   * HandleLoadStarted nor HandleLoadFinished. The success flag is not used.
   */
  @Override
  public void onPageStop(GeckoSession session, boolean success) {
    if (!this.pageLoaded) {
      this.pageLoaded = true;
      return;
    }
    pageUrl = null;
    loading = false;
    sendUnityMessage("HandleLoadFinished", "");
  }
  @Override
  public void onPause(GeckoSession session, MediaSession mediaSession) {
   recoverAudioFocus("MediaSession paused");
  }
  /**
   * Popups opened without a user gesture are always allowed and only logged; onNewSession then
   * decides where they go.
   */
  @Override
  public GeckoResult<GeckoSession.PromptDelegate.PromptResponse> onPopupPrompt(GeckoSession session, GeckoSession.PromptDelegate.PopupPrompt prompt) {
    Log.i("3D WebView", "PromptDelegate.onPopupPrompt() indicated that JavaScript opened a popup that wasn't in response to a user interaction: " + prompt.targetUri);
    return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.ALLOW));
  }
  /**
   * The ready message arrives each time a page agent starts, so a disabled console setting is
   * re-applied per page; only the disabled state is re-sent. Transparency messages are dropped,
   * and any other message text goes to Unity as HandleMessageEmitted.
   */
  @Override
  public void onPortMessage(Object message, WebExtension.Port port) {
    String messageString = message.toString();
    if (messageString.equals("meltatia.webview.gecko.browserAgentReady")) {
      if (!consoleMessageEventsEnabled) {
        executeJavaScript("window._meltatiaConsoleEnabled = false;", null);
      }
      return;
    }
    if (messageString.contains("meltatia.webview.pageTransparencyDetermined")) {
      return;
    }
    this.notifyMessageEmitted(messageString);
  }
  /**
   * Gecko's 0 to 100 progress becomes a fraction string, e.g. 45 becomes "0.45"; nothing is sent
   * outside a load that started after the first page stop.
   */
  @Override
  public void onProgressChange(GeckoSession session, int progress) {
    if (!this.loading) {
      return;
    }
    sendUnityMessage("HandleLoadProgressUpdate", String.valueOf(progress / 100.0));
  }
  @Override
  public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState sessionState) {
    this.sessionState = sessionState;
  }
  @Override
  public void onTitleChange(GeckoSession session, String title) {
    sendUnityMessage("HandleTitleChanged", title);
  }
  /**
   * Rendering is turned off before the session goes inactive, and resume reverses the order;
   * frames arriving in between are only counted, not latched.
   */
  public void pause() {
    this.setRenderingEnabled(false);
    this.session.setActive(false);
  }
  /**
   * Double clicks, button 1 and explicit viaJavaScript requests go to the page script with
   * zoomFactor-scaled coordinates; other presses become native mouse events, and the mapped button
   * is kept for hover moves.
   */
  public void pointerDown(int x, int y, int button, int clickCount, boolean viaJavaScript) {
    if (viaJavaScript || clickCount == 2 || button == 1) {
      executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.pointerDown(%d, %d, %d, %d);", (int) (x * zoomFactor), (int) (y * zoomFactor), button, clickCount), null);
      return;
    }
    pointerButton = mapMouseButton(button);
    sendPointerEvent(MotionEvent.ACTION_DOWN, x, y, pointerButton);
  }
  /**
   * The native release carries button state 0, meaning no button is held.
   */
  public void pointerUp(int x, int y, int button, int clickCount, boolean viaJavaScript) {
    if (viaJavaScript || clickCount == 2 || button == 1) {
      executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.pointerUp(%d, %d, %d, %d);", (int) (x * zoomFactor), (int) (y * zoomFactor), button, clickCount), null);
      return;
    }
    this.sendPointerEvent(MotionEvent.ACTION_UP, x, y, 0);
  }
  public void reload() {
    this.session.reload();
  }
  /**
   * Only in SurfaceTexture mode with continuousRender does this per-frame call latch frames;
   * otherwise onFrameAvailable or the ImageReader callback does it.
   */
  public void render() {
    if (continuousRender && !useImageReader) {
      updateTexture();
    }
  }
  /**
   * Sizes are in Unity units; the surface becomes base size times pixelDensity and zoomFactor,
   * e.g. 800x600 at density 2 gives 1600x1200, unless a fullscreen element sets the scale.
   */
  public void resize(int width, int height) {
    baseWidth = width;
    baseHeight = height;
    applyDisplaySize();
  }
  /**
   * Only a restart caused by focus reports TEXT; any other reason reports NONE.
   */
  @Override
  public void restartInput(GeckoSession session, int reason) {
    if (!this.focusedInputFieldEventsEnabled) {
      return;
    }
    sendUnityMessage("HandleFocusedInputFieldChanged", reason == GeckoSession.TextInputDelegate.RESTART_REASON_FOCUS ? "TEXT" : "NONE");
  }
  /**
   * Accepts the string from getSessionState; null is ignored.
   */
  public void restoreSessionState(String sessionStateString) {
    if (sessionStateString == null) {
      return;
    }
    GeckoSession.SessionState state = GeckoSession.SessionState.fromString(sessionStateString);
    this.session.restoreState(state);
  }
  public void resume() {
    this.session.setActive(true);
    this.setRenderingEnabled(true);
  }
  /**
   * Scrolls through the pan-zoom controller by a distance converted with scaleToPixels, rather
   * than sending a wheel event.
   */
  public void scroll(int scrollX, int scrollY) {
    runOnUiThread(() -> {
      int pixelScrollX = scaleToPixels(scrollX);
      int pixelScrollY = scaleToPixels(scrollY);
      this.session.getPanZoomController().scrollBy(ScreenLength.fromPixels(pixelScrollX), ScreenLength.fromPixels(pixelScrollY), 1);
    });
  }
  /**
   * Sends a mouse wheel event at x,y; sendPointerEventWithScroll scales and negates the deltas.
   */
  public void scroll(int deltaX, int deltaY, int x, int y) {
    this.sendPointerEventWithScroll(MotionEvent.ACTION_SCROLL, x, y, 0, deltaX, deltaY);
  }
  private BiConsumer<String, Consumer<Boolean>> scriptAlertHandler;
  private BiConsumer<String, Consumer<Boolean>> scriptConfirmHandler;
  public void sendKey(String keyString) {
    dispatchKeyEvent(keyString, true, true, 0);
  }
  /**
   * typeIndex indexes TouchEventType in declaration order: 0 END, 1 START, 2 MOVE, 3 CANCEL.
   * Touches are tracked by pointer id in activeTouches; a START for a known id, or any other type
   * for an unknown id, is logged and ignored.
   */
  public void sendTouchEvent(int pointerId, int typeIndex, int x, int y, float radius, float rotationAngle, float force, float deltaRadius) {
    TouchEventType type = touchEventTypes[typeIndex];
    TouchPoint touch = activeTouches.stream().filter(t -> t.pointerProperties.id == pointerId).findAny().orElse(null);
    if (touch != null && type == TouchEventType.START) {
      Log.w("3D WebView", String.format("IWithTouch.SendTouchEvent() was called with TouchEventType.Start for touch ID %d, but that touch has already started. So, it will be ignored.", pointerId));
      return;
    }
    if (touch == null) {
      if (type != TouchEventType.START) {
        Log.w("3D WebView", String.format("IWithTouch.SendTouchEvent() was called with type %s for touch ID %d, but that touch has not yet started. So, it will be ignored.", type.toString(), pointerId));
        return;
      } else {
        touch = new TouchPoint();
        touch.timestamp = SystemClock.uptimeMillis();
        touch.pointerProperties = new MotionEvent.PointerProperties();
        touch.pointerProperties.id = pointerId;
        touch.pointerProperties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        touch.pointerCoords = new MotionEvent.PointerCoords();
        activeTouches.add(touch);
      }
    }
    // Coordinates go through scaleToPixels, and pressure and size default to 1 when force or
    // radius is 0 or less.
    touch.pointerCoords.x = scaleToPixels(x);
    touch.pointerCoords.y = scaleToPixels(y);
    touch.pointerCoords.pressure = force > 0 ? force : 1;
    touch.pointerCoords.size = radius > 0 ? radius : 1;
    int actionCode;
    int pointerActionIndex = activeTouches.indexOf(touch);
    switch (type) {
      case START:
        // The first finger is ACTION_DOWN; later fingers are ACTION_POINTER_DOWN with their list
        // index shifted into bits 8 and up, so a second touch at index 1 gives 5 + (1 << 8) = 261.
        // END mirrors this with ACTION_POINTER_UP unless only one touch is left.
        actionCode = activeTouches.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN + (pointerActionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        break;
      case MOVE:
        actionCode = MotionEvent.ACTION_MOVE;
        break;
      case END:
        actionCode = activeTouches.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP + (pointerActionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        break;
      case CANCEL:
        actionCode = MotionEvent.ACTION_CANCEL;
        break;
      default:
        Log.e("3D WebView", "Unrecognized TouchEventType: " + typeIndex);
        return;
    }
    MotionEvent.PointerProperties[] pointerPropertiesArray = activeTouches.stream().map(t -> t.pointerProperties).toArray(MotionEvent.PointerProperties[]::new);
    MotionEvent.PointerCoords[] pointerCoordsArray = activeTouches.stream().map(t -> t.pointerCoords).toArray(MotionEvent.PointerCoords[]::new);
    // Every event lists all active touches and uses the oldest touch's start time as down time;
    // the event is built here and dispatched on the UI thread.
    MotionEvent event = MotionEvent.obtain(activeTouches.get(0).timestamp, SystemClock.uptimeMillis(), actionCode, activeTouches.size(), pointerPropertiesArray, pointerCoordsArray, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    runOnUiThread(() -> {
      session.getPanZoomController().onTouchEvent(event);
    });
    // The ended touch is removed only after its event is built, so the up event still includes
    // that pointer.
    if (type == TouchEventType.END || type == TouchEventType.CANCEL) {
      activeTouches.remove(touch);
    }
  }
  GeckoSession session;
  /**
   * Applies now only when a media session is active; otherwise onActivated applies audioMuted
   * later.
   */
  public void setAudioMuted(boolean muted) {
    this.audioMuted = muted;
    if (this.mediaSession != null && this.mediaSession.isActive()) {
      try {
        this.mediaSession.muteAudio(this.audioMuted);
      } catch (Exception e) {
        Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + e);
      }
    }
  }
  public void setAuthRequestedHandler(Consumer<AuthRequest> authRequestHandler) {
    this.authRequestHandler = authRequestHandler;
  }
  /**
   * Also posts the flag to the page, queued if no port is connected yet; onPortMessage re-sends
   * false for each new page agent.
   */
  public void setConsoleMessageEventsEnabled(boolean enabled) {
    this.consoleMessageEventsEnabled = enabled;
    executeJavaScript("window._meltatiaConsoleEnabled = " + enabled + ";", null);
  }
  public void setDownloadsEnabled(boolean enabled) {
    this.downloadsEnabled = enabled;
  }
  public void setFileSelectionHandler(Consumer<FileSelectionRequest> handler) {
    this.fileSelectionHandler = handler;
  }
  /**
   * Ignored while session is still unassigned, because the constructor creates it later on the UI
   * thread.
   */
  public void setFocused(boolean focused) {
    if (this.session != null) {
      this.session.setFocused(focused);
    }
  }
  public void setFocusedInputFieldEventsEnabled(boolean enabled) {
    this.focusedInputFieldEventsEnabled = enabled;
  }
  public void setNativeJavaScriptDialogsEnabled(boolean enabled) {
    this.nativeDialogsEnabled = enabled;
  }
  /**
   * The index follows PopupMode's declaration order: 0 original view, 1 new view, 2 notify only;
   * any other index throws.
   */
  public void setPopupMode(int popupModeIndex) {
    this.popupMode = PopupMode.values()[popupModeIndex];
  }
  /**
   * Enabling latches at most one pending frame under the SurfaceTexture lock, then rebinds the
   * current surface on the UI thread; disabling only stops updateTexture from latching.
   */
  public void setRenderingEnabled(boolean enabled) {
    this.renderingEnabled.set(enabled);
    if (enabled) {
      // If a frameAvailable event triggered while rendering
      // was disabled, then update the surface texture.
      if (this.texturePending) {
        this.texturePending = false;
        synchronized (this.surfaceTexture) {
          this.surfaceTexture.updateTexImage();
        }
      }
      runOnUiThread(() -> {
        this.refreshDisplaySurface();
      });
    }
  }
  public void setScriptAlertHandler(BiConsumer<String, Consumer<Boolean>> handler) {
    this.scriptAlertHandler = handler;
  }
  public void setScriptConfirmHandler(BiConsumer<String, Consumer<Boolean>> handler) {
    this.scriptConfirmHandler = handler;
  }
  private Surface fallbackSurface;
  /**
   * Null restores fallbackSurface, the one the constructor built from the ImageReader or
   * SurfaceTexture. In ImageReader mode a later applyDisplaySize recreates the reader and replaces
   * both surface and fallback, so a custom surface does not outlast a resize there.
   */
  public void setSurface(Surface surface) {
    if (surface == null) {
      Log.i("3D WebView", "The application called AndroidGeckoWebView.SetSurface(null) to revert to the original surface.");
      surface = fallbackSurface;
    } else {
      Log.i("3D WebView", "The application called AndroidGeckoWebView.SetSurface() to set a custom surface.");
    }
    this.surface = surface;
    runOnUiThread(() -> {
      this.refreshDisplaySurface();
    });
  }
  /**
   * Surface the display renders into; refreshDisplaySurface passes it with the scaled size.
   */
  Surface surface;
  private SurfaceTexture surfaceTexture;
  public void setUserAgent(String value) {
    this.session.getSettings().setUserAgentOverride(value);
  }
  public void setUserAgent(boolean isMobile) {
    this.session.getSettings().setUserAgentMode(isMobile ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP);
  }
  public void stopLoad() {
    runOnUiThread(() -> {
      this.session.stop();
    });
  }
  private int textureId;
  private boolean texturePending;
  /**
   * Touches currently down, in the order they started; this order gives the pointer indices used
   * in MotionEvents.
   */
  private ArrayList<TouchPoint> activeTouches = new ArrayList<TouchPoint>();
  /**
   * Surface setup runs synchronously on the calling thread at the scaled size; the session is
   * created or adopted on the UI thread, gets its delegates, and SessionInitListener finishes once
   * the runtime resolves. session is assigned only inside that runnable and display only in
   * SessionInitListener.
   */
  public GeckoWebView(String unityObjectName, int textureId, int baseWidth, int baseHeight, boolean continuousRender, boolean useImageReader, boolean suppressDialogs, BiConsumer<String, Object> messageConsumer, GeckoSession existingGeckoSession) throws Exception {
    // Construction fails with an exception when checkLicense returns true, before any surface or
    // session exists.
    if (GeckoWebView.checkLicense("6342b0fc-0034-4424-a882-13df9bd2c13e")) {
      throw new Exception("Your trial of 3D WebView for Android with Gecko Engine has expired. Please purchase a license to continue using it.");
    }
    this.unityObjectName = unityObjectName;
    this.continuousRender = continuousRender;
    this.useImageReader = useImageReader;
    this.suppressDialogs = suppressDialogs;
    this.baseWidth = baseWidth;
    this.baseHeight = baseHeight;
    this.messageConsumer = messageConsumer;
    int scaledWidth = getScaledWidth();
    int scaledHeight = getScaledHeight();
    // useImageReader selects the ImageReader path, whose frames become Vulkan images; otherwise a
    // SurfaceTexture is attached to the given GL texture id.
    if (useImageReader) {
      recreateImageReader(scaledWidth, scaledHeight);
    } else {
      initSurfaceTexture(textureId, scaledWidth, scaledHeight);
    }
    runOnUiThread(() -> {
      boolean sessionProvided = existingGeckoSession != null;
      this.session = sessionProvided ? existingGeckoSession : createSession(null);
      this.session.setContentDelegate(this);
      this.session.setMediaSessionDelegate(this);
      this.session.setPermissionDelegate(new PermissionHandler());
      this.session.setPromptDelegate(this);
      this.session.setNavigationDelegate(this);
      this.session.setProgressDelegate(this);
      this.session.getTextInput().setView(new View(getAppContext()));
      this.session.getTextInput().setDelegate(this);
      // Running inside this UI-thread runnable matters on first use, because getRuntimeResult then
      // creates the GeckoRuntime, which Gecko requires on the main thread.
      getRuntimeResult().then(new SessionInitListener(this, sessionProvided));
    });
  }
  /**
   * Built-in extension installed by getRuntimeResult; it stays null if installation failed, and
   * SessionInitListener registers the message delegate with whatever is stored.
   */
  static WebExtension webExtension;
  /**
   * zoomFactor multiplies both the surface size and the input scaling: going from 1.0 to 0.9 turns
   * an 800-unit width at density 1 into 720 pixels. zoomIn stops at 0.1 and zoomOut has no cap;
   * both resize at once.
   */
  public void zoomIn() {
    zoomFactor = Math.max(this.zoomFactor - 0.1f, 0.1f);
    applyDisplaySize();
  }
  public void zoomOut() {
    zoomFactor += 0.1f;
    applyDisplaySize();
  }
  /**
   * Views that finished initialization; added in SessionInitListener and removed in destroy, and
   * iterated by the static user-agent setters and pauseAll/resumeAll.
   */
  static ArrayList<GeckoWebView> instances = new ArrayList<GeckoWebView>();
  /**
   * Last URL sent to Unity; notifyUrlChanged skips URLs equal to it.
   */
  private String currentUrl = "";
  private boolean continuousRender;
  private boolean useImageReader;
  private int baseWidth;
  private int baseHeight;
  private boolean nativeDialogsEnabled = true;
  private enum PopupMode {
    LOAD_IN_ORIGINAL_WEBVIEW,
    LOAD_IN_NEW_WEBVIEW,
    NOTIFY_WITHOUT_LOADING
  }
  private PopupMode popupMode = PopupMode.LOAD_IN_ORIGINAL_WEBVIEW;
  /**
   * Atomic because frame callbacks read it while pause and resume change it.
   */
  private AtomicBoolean renderingEnabled = new AtomicBoolean(true);
  private float zoomFactor = 1f;
  /**
   * Down time of the last native press, used as the down time of every following mouse event.
   */
  private long pointerDownTime;
  private enum TouchEventType {
    END,
    START,
    MOVE,
    CANCEL
  }
  private ImageReader imageReader;
  /**
   * Grants only what the static switches allow; Android permissions are granted only when
   * geolocation is on and every requested permission is one of the two location permissions, and a
   * null list is rejected.
   */
  private class PermissionHandler implements GeckoSession.PermissionDelegate {
    @Override
    public void onAndroidPermissionsRequest(GeckoSession sess, String[] permissions, GeckoSession.PermissionDelegate.Callback callback) {
      if (permissions == null || !geolocationEnabled) {
        callback.reject();
        return;
      }
      List<String> allowed = Arrays.asList("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
      for (String permission : permissions) {
        if (!allowed.contains(permission)) {
          callback.reject();
          return;
        }
      }
      callback.grant();
    }
    @Override
    public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, GeckoSession.PermissionDelegate.ContentPermission perm) {
      // Inaudible autoplay is always allowed; audible autoplay, geolocation, DRM key systems and
      // XR each need their static flag, and anything else is denied. XR becomes allowable only
      // after setXRContext succeeded.
      int result = perm.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE
        || (perm.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE && autoplayEnabled)
        || (perm.permission == GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION && geolocationEnabled)
        || (perm.permission == GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS && drmEnabled)
        || (perm.permission == GeckoSession.PermissionDelegate.PERMISSION_XR && xrContextSet)
        ? GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW : GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY;
      return GeckoResult.fromValue(result);
    }
    /**
     * When enabled, grants the first camera and first microphone offered, passing null for a kind
     * Gecko did not list; otherwise rejects.
     */
    @Override
    public void onMediaPermissionRequest(GeckoSession session, String uri, GeckoSession.PermissionDelegate.MediaSource[] videoSources, GeckoSession.PermissionDelegate.MediaSource[] audioSources, GeckoSession.PermissionDelegate.MediaCallback callback) {
      if (cameraAndMicrophoneEnabled) {
        GeckoSession.PermissionDelegate.MediaSource firstVideoSource = videoSources == null ? null : videoSources[0];
        GeckoSession.PermissionDelegate.MediaSource firstAudioSource = audioSources == null ? null : audioSources[0];
        callback.grant(firstVideoSource, firstAudioSource);
        return;
      }
      callback.reject();
    }
  }
  /**
   * One active touch: its start time, pointer id and tool type, and its latest coordinates, reused
   * on every event while it is down.
   */
  private class TouchPoint {
    long timestamp;
    MotionEvent.PointerProperties pointerProperties;
    MotionEvent.PointerCoords pointerCoords;
  }
  /**
   * Receives popup URIs from onNewSession, with the new session or null depending on popupMode.
   */
  private BiConsumer<String, Object> messageConsumer;
  /**
   * With null settings, builds them from the static defaults: private mode when storage is
   * disabled, the global user-agent mode and override, and media suspended while inactive.
   * onNewSession passes the opener's settings object instead.
   */
  private GeckoSession createSession(GeckoSessionSettings settings) {
    if (settings == null) {
      GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder();
      builder.usePrivateMode(!GeckoWebView.storageEnabled);
      builder.userAgentMode(GeckoWebView.userAgentMode);
      builder.userAgentOverride(GeckoWebView.userAgentOverride);
      builder.suspendMediaWhenInactive(true);
      settings = builder.build();
    }
    GeckoSession geckoSession = new GeckoSession(settings);
    geckoSession.getPanZoomController().setScrollFactor(1.0f);
    return geckoSession;
  }
  /**
   * Does nothing until SessionInitListener acquires the display; afterwards it tells the display
   * the current surface and scaled size. Callers post it to the UI thread.
   */
  final void refreshDisplaySurface() {
    if (this.display != null) {
      GeckoDisplay.SurfaceInfo info = new GeckoDisplay.SurfaceInfo
        .Builder(this.surface)
        .size(this.getScaledWidth(), this.getScaledHeight())
        .build();
      this.display.surfaceChanged(info);
    }
  }
  /**
   * The old reader's listener is removed before closing so no callback reaches a closed reader.
   * The new reader uses PRIVATE format, one image and GPU-sampled usage, delivers on the main
   * looper, and its surface becomes both the current and the fallback surface.
   */
  private void recreateImageReader(int width, int height) {
    if (this.imageReader != null) {
      this.imageReader.setOnImageAvailableListener(null, null);
      this.imageReader.close();
    }
    this.imageReader = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    Handler imageAvailableHandler = new Handler(Looper.getMainLooper());
    this.imageReader.setOnImageAvailableListener(this, imageAvailableHandler);
    this.surface = this.imageReader.getSurface();
    this.fallbackSurface = this.surface;
  }
  private void sendPointerEvent(int action, int x, int y, int buttonState) {
    this.sendPointerEventWithScroll(action, x, y, buttonState, 0, 0);
  }
  /**
   * Builds a single-pointer mouse event on the UI thread. Scroll deltas are scaled and negated, so
   * 100 at density 1 becomes -100 on the scroll axes. Hover and scroll go through onMotionEvent;
   * presses and releases go through onTouchEvent.
   */
  private void sendPointerEventWithScroll(int action, int x, int y, int buttonState, int scrollX, int scrollY) {
    runOnUiThread(() -> {
      if (action == MotionEvent.ACTION_DOWN) {
        pointerDownTime = SystemClock.uptimeMillis();
      }
      MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
      pointerProperties.id = 1;
      pointerProperties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
      MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
      pointerCoords.x = scaleToPixels(x);
      pointerCoords.y = scaleToPixels(y);
      if (action == MotionEvent.ACTION_SCROLL) {
        pointerCoords.setAxisValue(MotionEvent.AXIS_HSCROLL, -scaleToPixels(scrollX));
        pointerCoords.setAxisValue(MotionEvent.AXIS_VSCROLL, -scaleToPixels(scrollY));
      }
      MotionEvent motionEvent = MotionEvent.obtain(pointerDownTime, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[] {pointerProperties}, new MotionEvent.PointerCoords[] {pointerCoords}, 0, buttonState, 0, 0, 0, 0, InputDevice.SOURCE_MOUSE, 0);
      if (action == MotionEvent.ACTION_HOVER_MOVE || action == MotionEvent.ACTION_SCROLL) {
        this.session.getPanZoomController().onMotionEvent(motionEvent);
      } else {
        this.session.getPanZoomController().onTouchEvent(motionEvent);
      }
    });
  }
  /**
   * URL of the load in progress; set in onPageStart and cleared in onPageStop.
   */
  private String pageUrl;
  /**
   * Creates missing parent directories, copies in 4 KB chunks and closes the input stream in every
   * case, including a failed copy.
   */
  private void writeStreamToFile(InputStream inputStream, String filePath) throws IOException {
    try {
      File file = new File(filePath);
      File parentDir = file.getParentFile();
      if (parentDir != null) {
        parentDir.mkdirs();
      }
      try (OutputStream outputStream = new FileOutputStream(file)) {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
      }
    } finally {
      inputStream.close();
    }
  }
  static {
    // Logs the engine banner, compiles the Content-Disposition patterns, sets defaults (mobile
    // user agent, density 1.0, storage on) and creates the builder that static setters fill before
    // the runtime starts.
    String instanceName = "3D WebView";
    String version = "v4.11";
    String licenseKey = "6342b0fc-0034-4424-a882-13df9bd2c13e";
    Log.i(instanceName, String.format("Using Examplesoft 3D WebView for Android with Gecko Engine %s %s", version, GeckoWebView.resolveNativeValue(licenseKey)));
    // The quoted pattern stops at the first closing quote, so filename="a b.txt" gives "a b.txt";
    // the encoded pattern takes everything after UTF-8'' to the end of the header.
    contentDispositionPattern = Pattern.compile("filename=\"(.+?)\"");
    encodedFilenamePattern = Pattern.compile("filename\\*=UTF\\-8''(.+)");
    userAgentMode = GeckoSessionSettings.USER_AGENT_MODE_MOBILE;
    pixelDensity = 1.0F;
    runtimeSettingsBuilder = new GeckoRuntimeSettings.Builder();
    storageEnabled = true;
    // Maps key names to Android key codes; names not listed are treated as characters by
    // dispatchKeyEvent and keyCodeForString.
    keyCodeMap = new HashMap<String, Integer>() {
      {
        put("Alt", KeyEvent.KEYCODE_ALT_LEFT);
        put("CapsLock", KeyEvent.KEYCODE_CAPS_LOCK);
        put("Control", KeyEvent.KEYCODE_CTRL_LEFT);
        put("Fn", KeyEvent.KEYCODE_FUNCTION);
        put("Meta", KeyEvent.KEYCODE_META_LEFT);
        put("NumLock", KeyEvent.KEYCODE_NUM_LOCK);
        put("ScrollLock", KeyEvent.KEYCODE_SCROLL_LOCK);
        put("Shift", KeyEvent.KEYCODE_SHIFT_LEFT);
        put("Symbol", KeyEvent.KEYCODE_SYM);
        put("Enter", KeyEvent.KEYCODE_ENTER);
        put("Tab", KeyEvent.KEYCODE_TAB);
        put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
        put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
        put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
        put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
        put("End", KeyEvent.KEYCODE_MOVE_END);
        put("Home", KeyEvent.KEYCODE_MOVE_HOME);
        put("PageDown", KeyEvent.KEYCODE_PAGE_DOWN);
        put("PageUp", KeyEvent.KEYCODE_PAGE_UP);
        put("Backspace", KeyEvent.KEYCODE_DEL);
        put("Clear", KeyEvent.KEYCODE_CLEAR);
        put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
        put("Insert", KeyEvent.KEYCODE_INSERT);
        put("Accept", KeyEvent.KEYCODE_DPAD_CENTER);
        put("ContextMenu", KeyEvent.KEYCODE_MENU);
        put("Escape", KeyEvent.KEYCODE_ESCAPE);
        put("Help", KeyEvent.KEYCODE_HELP);
        put("Pause", KeyEvent.KEYCODE_BREAK);
        put("Select", KeyEvent.KEYCODE_BUTTON_SELECT);
        put("ZoomIn", KeyEvent.KEYCODE_ZOOM_IN);
        put("ZoomOut", KeyEvent.KEYCODE_ZOOM_OUT);
        put("BrightnessDown", KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
        put("BrightnessUp", KeyEvent.KEYCODE_BRIGHTNESS_UP);
        put("Eject", KeyEvent.KEYCODE_MEDIA_EJECT);
        put("Power", KeyEvent.KEYCODE_POWER);
        put("PrintScreen", KeyEvent.KEYCODE_SYSRQ);
        put("Standby", KeyEvent.KEYCODE_SLEEP);
        put("WakeUp", KeyEvent.KEYCODE_WAKEUP);
        put("Convert", KeyEvent.KEYCODE_HENKAN);
        put("GroupNext", KeyEvent.KEYCODE_LANGUAGE_SWITCH);
        put("ModeChange", KeyEvent.KEYCODE_SWITCH_CHARSET);
        put("NonConvert", KeyEvent.KEYCODE_MUHENKAN);
        put("F1", KeyEvent.KEYCODE_F1);
        put("F2", KeyEvent.KEYCODE_F2);
        put("F3", KeyEvent.KEYCODE_F3);
        put("F4", KeyEvent.KEYCODE_F4);
        put("F5", KeyEvent.KEYCODE_F5);
        put("F6", KeyEvent.KEYCODE_F6);
        put("F7", KeyEvent.KEYCODE_F7);
        put("F8", KeyEvent.KEYCODE_F8);
        put("F9", KeyEvent.KEYCODE_F9);
        put("F10", KeyEvent.KEYCODE_F10);
        put("F11", KeyEvent.KEYCODE_F11);
        put("F12", KeyEvent.KEYCODE_F12);
        put("Call", KeyEvent.KEYCODE_CALL);
        put("Camera", KeyEvent.KEYCODE_CAMERA);
        put("CameraFocus", KeyEvent.KEYCODE_FOCUS);
        put("EndCall", KeyEvent.KEYCODE_ENDCALL);
        put("GoBack", KeyEvent.KEYCODE_BACK);
        put("GoHome", KeyEvent.KEYCODE_HOME);
        put("HeadsetHook", KeyEvent.KEYCODE_HEADSETHOOK);
        put("Notification", KeyEvent.KEYCODE_NOTIFICATION);
        put("VoiceDial", KeyEvent.KEYCODE_VOICE_ASSIST);
        put("ChannelDown", KeyEvent.KEYCODE_CHANNEL_DOWN);
        put("ChannelUp", KeyEvent.KEYCODE_CHANNEL_UP);
        put("MediaFastForward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        put("MediaPause", KeyEvent.KEYCODE_MEDIA_PAUSE);
        put("MediaPlay", KeyEvent.KEYCODE_MEDIA_PLAY);
        put("MediaPlayPause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        put("MediaRecord", KeyEvent.KEYCODE_MEDIA_RECORD);
        put("MediaRewind", KeyEvent.KEYCODE_MEDIA_REWIND);
        put("MediaStop", KeyEvent.KEYCODE_MEDIA_STOP);
        put("MediaTrackNext", KeyEvent.KEYCODE_MEDIA_NEXT);
        put("MediaTrackPrevious", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        put("AudioVolumeDown", KeyEvent.KEYCODE_VOLUME_DOWN);
        put("AudioVolumeMute", KeyEvent.KEYCODE_VOLUME_MUTE);
        put("AudioVolumeUp", KeyEvent.KEYCODE_VOLUME_UP);
        put("MicrophoneVolumeMute", KeyEvent.KEYCODE_MUTE);
        put("Decimal", KeyEvent.KEYCODE_NUMPAD_DOT);
        put("Multiply", KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
        put("Add", KeyEvent.KEYCODE_NUMPAD_ADD);
        put("Clear", KeyEvent.KEYCODE_CLEAR);
        put("Divide", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
        put("Subtract", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        put("Separator", KeyEvent.KEYCODE_NUMPAD_COMMA);
      }
    };
    // Schemes onLoadRequest lets through; any other, such as data: or mailto:, is denied there.
    supportedSchemes = Arrays.asList("http", "https", "file", "about", "jar");
    // Cached values() array that sendTouchEvent indexes with the type number it receives.
    touchEventTypes = TouchEventType.values();
  }
  /**
   * Name of the Unity object that receives every sendUnityMessage call.
   */
  private String unityObjectName;
  /**
   * Posts to the current Unity activity's UI thread; Activity.runOnUiThread runs the task at once
   * when already on that thread.
   */
  private static void runOnUiThread(Runnable runnable) {
    UnityPlayer.currentActivity.runOnUiThread(runnable);
  }
  private void notifyMessageEmitted(String messageJson) {
    sendUnityMessage("HandleMessageEmitted", messageJson);
  }
  /**
   * Recursively mirrors an asset directory: entries that list children are treated as directories,
   * the rest go to copyAssetFile. An empty assetsPath means the asset root, so every top-level
   * asset is copied.
   */
  private void copyAssetsDirectory(String assetsPath, String destinationPath) throws IOException {
    AssetManager assetManager = getAppContext().getAssets();
    for (String subPath : assetManager.list(assetsPath)) {
      String sourcePath = assetsPath.length() == 0 ? subPath : assetsPath + "/" + subPath;
      if (assetManager.list(sourcePath).length > 0) {
        String subDestPath = destinationPath + "/" + subPath;
        copyAssetsDirectory(sourcePath, subDestPath);
      } else {
        copyAssetFile(sourcePath, destinationPath, subPath);
      }
    }
  }
  /**
   * Copies one asset in 1 KB chunks, creating parent directories, and records its absolute path in
   * extractedFilePaths so resolveAssetUrl skips copying it again in this process.
   */
  private void copyAssetFile(String assetFilePath, String destinationDirectory, String filename) throws IOException {
    InputStream inputStream;
    try {
      inputStream = getAppContext().getAssets().open(assetFilePath);
    } catch (FileNotFoundException e) {
      // This will happen for directories.
      return;
    }
    File outputFile = new File(destinationDirectory, filename);
    File outputDir = outputFile.getParentFile();
    if (outputDir != null) {
      outputDir.mkdirs();
    }
    FileOutputStream outputStream = new FileOutputStream(outputFile);
    byte[] buffer = new byte[1024];
    int readLength = 0;
    while ((readLength = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, readLength);
    }
    inputStream.close();
    outputStream.flush();
    outputStream.close();
    GeckoWebView.extractedFilePaths.add(outputFile.getAbsolutePath());
  }
  /**
   * When onCreateInputConnection returns a connection, plain text is committed and named or
   * modified keys go as key events; otherwise key codes go to the text input's onKeyDown and
   * onKeyUp. Modifiers are bits (1 Shift, 2 Control, 4 Alt, 8 Meta), so "A" with Shift is
   * committed as text while "a" with Control is sent as a key event.
   */
  private void dispatchKeyEvent(String keyString, boolean keyDown, boolean keyUp, int modifiers) {
    runOnUiThread(() -> {
      InputConnection inputConnection = session.getTextInput().onCreateInputConnection(new EditorInfo());
      boolean isNamedKey = keyCodeMap.containsKey(keyString);
      int keyCode = keyCodeForString(keyString);
      if (inputConnection != null) {
        // Plain characters without modifiers (or with only Shift) are committed as text.
        if (!isNamedKey && (modifiers <= 0 || modifiers == 1)) {
          if (keyDown) {
            inputConnection.commitText(keyString, 1);
          }
        } else {
          if (keyDown) {
            inputConnection.sendKeyEvent(createKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
          }
          if (keyUp) {
            inputConnection.sendKeyEvent(createKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
          }
        }
      } else {
        if (keyDown) {
          session.getTextInput().onKeyDown(keyCode, createKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
        }
        if (keyUp) {
          session.getTextInput().onKeyUp(keyCode, createKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
        }
      }
    });
  }
  /**
   * Button numbers 0, 1 and 2 map to primary, secondary and tertiary; unknown ones log and fall
   * back to primary. pointerDown sends button 1 through JavaScript, so it does not reach here from
   * there.
   */
  private int mapMouseButton(int button) {
    switch (button) {
      case 0:
        return MotionEvent.BUTTON_PRIMARY;
      case 1:
        return MotionEvent.BUTTON_SECONDARY;
      case 2:
        return MotionEvent.BUTTON_TERTIARY;
      default:
        Log.w("3D WebView", "Unrecognized mouse button: " + button);
        return MotionEvent.BUTTON_PRIMARY;
    }
  }
  /**
   * The dismiss listener completes the prompt only if a button handler has not already done so,
   * because the dialog also fires dismiss after a button click; each close, including back or
   * outside taps, thus completes the result once.
   */
  private AlertDialog createDismissableDialog(AlertDialog.Builder builder, GeckoSession.PromptDelegate.BasePrompt prompt, GeckoResult<GeckoSession.PromptDelegate.PromptResponse> result) {
    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (!prompt.isComplete()) {
          result.complete(prompt.dismiss());
        }
      }
    });
    return dialog;
  }
  /**
   * Turns modifier bits into meta state, e.g. 3 gives META_SHIFT_ON | META_CTRL_ON; down time and
   * event time are both now and the repeat count is 0.
   */
  private KeyEvent createKeyEvent(int action, int keyCode, int modifierFlags) {
    int metaState = 0;
    if ((modifierFlags & 1) > 0) {
      metaState |= KeyEvent.META_SHIFT_ON;
    }
    if ((modifierFlags & 2) > 0) {
      metaState |= KeyEvent.META_CTRL_ON;
    }
    if ((modifierFlags & 4) > 0) {
      metaState |= KeyEvent.META_ALT_ON;
    }
    if ((modifierFlags & 8) > 0) {
      metaState |= KeyEvent.META_META_ON;
    }
    long time = SystemClock.uptimeMillis();
    return new KeyEvent(time, time, action, keyCode, 0, metaState);
  }
  /**
   * Names are the WebRequestError constant names sent in HandleLoadFailed; unlisted codes log and
   * become ERROR_UNKNOWN.
   */
  private String errorCodeToName(WebRequestError error) {
    switch (error.code) {
      case WebRequestError.ERROR_UNKNOWN:
        return "ERROR_UNKNOWN";
      case WebRequestError.ERROR_SECURITY_SSL:
        return "ERROR_SECURITY_SSL";
      case WebRequestError.ERROR_NET_INTERRUPT:
        return "ERROR_NET_INTERRUPT";
      case WebRequestError.ERROR_UNSAFE_CONTENT_TYPE:
        return "ERROR_UNSAFE_CONTENT_TYPE";
      case WebRequestError.ERROR_UNKNOWN_HOST:
        return "ERROR_UNKNOWN_HOST";
      case WebRequestError.ERROR_PROXY_CONNECTION_REFUSED:
        return "ERROR_PROXY_CONNECTION_REFUSED";
      case WebRequestError.ERROR_SAFEBROWSING_MALWARE_URI:
        return "ERROR_SAFEBROWSING_MALWARE_URI";
      case WebRequestError.ERROR_SECURITY_BAD_CERT:
        return "ERROR_SECURITY_BAD_CERT";
      case WebRequestError.ERROR_NET_TIMEOUT:
        return "ERROR_NET_TIMEOUT";
      case WebRequestError.ERROR_CORRUPTED_CONTENT:
        return "ERROR_CORRUPTED_CONTENT";
      case WebRequestError.ERROR_MALFORMED_URI:
        return "ERROR_MALFORMED_URI";
      case WebRequestError.ERROR_UNKNOWN_PROXY_HOST:
        return "ERROR_UNKNOWN_PROXY_HOST";
      case WebRequestError.ERROR_SAFEBROWSING_UNWANTED_URI:
        return "ERROR_SAFEBROWSING_UNWANTED_URI";
      case WebRequestError.ERROR_CONNECTION_REFUSED:
        return "ERROR_CONNECTION_REFUSED";
      case WebRequestError.ERROR_CONTENT_CRASHED:
        return "ERROR_CONTENT_CRASHED";
      case WebRequestError.ERROR_UNKNOWN_PROTOCOL:
        return "ERROR_UNKNOWN_PROTOCOL";
      case WebRequestError.ERROR_SAFEBROWSING_HARMFUL_URI:
        return "ERROR_SAFEBROWSING_HARMFUL_URI";
      case WebRequestError.ERROR_UNKNOWN_SOCKET_TYPE:
        return "ERROR_UNKNOWN_SOCKET_TYPE";
      case WebRequestError.ERROR_INVALID_CONTENT_ENCODING:
        return "ERROR_INVALID_CONTENT_ENCODING";
      case WebRequestError.ERROR_FILE_NOT_FOUND:
        return "ERROR_FILE_NOT_FOUND";
      case WebRequestError.ERROR_SAFEBROWSING_PHISHING_URI:
        return "ERROR_SAFEBROWSING_PHISHING_URI";
      case WebRequestError.ERROR_REDIRECT_LOOP:
        return "ERROR_REDIRECT_LOOP";
      case WebRequestError.ERROR_FILE_ACCESS_DENIED:
        return "ERROR_FILE_ACCESS_DENIED";
      case WebRequestError.ERROR_OFFLINE:
        return "ERROR_OFFLINE";
      case WebRequestError.ERROR_DATA_URI_TOO_LONG:
        return "ERROR_DATA_URI_TOO_LONG";
      case WebRequestError.ERROR_PORT_BLOCKED:
        return "ERROR_PORT_BLOCKED";
      case WebRequestError.ERROR_NET_RESET:
        return "ERROR_NET_RESET";
      case WebRequestError.ERROR_HTTPS_ONLY:
        return "ERROR_HTTPS_ONLY";
      default:
        Log.e("3D WebView", "Unrecognized WebRequestError code: " + error.code);
        return "ERROR_UNKNOWN";
    }
  }
  private String writeBytesToCacheUrl(byte[] bytes) {
    try {
      File meltatiaDirectory = new File(getAppContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/LoadUrl");
      if (!meltatiaDirectory.exists()) {
        meltatiaDirectory.mkdirs();
      }
      String filename = this.md5Hex(bytes);
      File newFile = new File(meltatiaDirectory, filename);
      if (!newFile.exists()) {
        // Create the file if necessary.
        newFile.createNewFile();
        FileOutputStream htmlFileOutputStream = new FileOutputStream(newFile);
        htmlFileOutputStream.write(bytes);
        htmlFileOutputStream.flush();
        htmlFileOutputStream.close();
      }
      return "file://" + newFile.getAbsolutePath();
    } catch (IOException e) {
      Log.e("3D WebView", "An exception occurred while converting bytes to an internal storage URL: " + e);
    }
    return "about:blank";
  }
  private WebExtension.Port port;
  /**
   * Lower-case hex of the 16-byte digest at two characters per byte; the padding loop turns 0x0A
   * into "0a" rather than "a", keeping names 32 characters long.
   */
  private String md5Hex(byte[] input) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(input);
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
        String hex = Integer.toHexString(b & 0xFF);
        while (hex.length() < 2) {
          hex = "0" + hex;
        }
        sb.append(hex);
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      // As a fallback, use the array's hash code.
      Log.e("3D WebView", "MD5 hash failed, so falling back to using the bytes hash code");
      return Integer.toString(input.hashCode());
    }
  }
  /**
   * One session shared for audio focus recovery: the first call creates it and opens it once the
   * runtime resolves; later calls return it directly.
   */
  private static GeckoResult<GeckoSession> getSharedSessionResult() {
    if (GeckoWebView.sharedSession != null) {
      return GeckoResult.fromValue(GeckoWebView.sharedSession);
    }
    GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder();
    builder.suspendMediaWhenInactive(true);
    GeckoWebView.sharedSession = new GeckoSession(builder.build());
    return GeckoWebView.getRuntimeResult().then(new GeckoResult.OnValueListener<GeckoRuntime, GeckoSession>() {
      @Override
      public GeckoResult<GeckoSession> onValue(GeckoRuntime runtime) {
        GeckoWebView.sharedSession.open(runtime);
        return GeckoResult.fromValue(GeckoWebView.sharedSession);
      }
    });
  }
  /**
   * The SurfaceTexture is bound to the given GL texture id, reports frames to onFrameAvailable and
   * gets the scaled buffer size; its Surface becomes both the current and the fallback surface.
   */
  private void initSurfaceTexture(int textureId, int scaledWidth, int scaledHeight) {
    this.textureId = textureId;
    this.surfaceTexture = new SurfaceTexture(textureId);
    this.surfaceTexture.setOnFrameAvailableListener(this);
    this.surfaceTexture.setDefaultBufferSize(scaledWidth, scaledHeight);
    this.surface = new Surface(surfaceTexture);
    this.fallbackSurface = this.surface;
  }
  private GeckoSession.SessionState sessionState;
  /**
   * Null and repeated URLs are dropped, so a load already reported by onLoadRequest or onLoadError
   * is not sent again by onLocationChange.
   */
  private void notifyUrlChanged(String url) {
    if (url == null) {
      return;
    }
    if (url.equals(currentUrl)) {
      return;
    }
    currentUrl = url;
    sendUnityMessage("HandleUrlChanged", url);
  }
  /**
   * Sends "errorName,url" without escaping, so any comma in the URL stays in the string.
   */
  private void notifyLoadFailed(String errorCode, String url) {
    sendUnityMessage("HandleLoadFailed", String.format("%s,%s", errorCode, url));
  }
  private MediaSession mediaSession;
  /**
   * Named keys come from keyCodeMap; otherwise the virtual keyboard map turns the string into key
   * events and the first event's code is used, or 0 when there is no mapping.
   */
  private int keyCodeForString(String keyString) {
    if (keyCodeMap.containsKey(keyString)) {
      return keyCodeMap.get(keyString);
    }
    KeyEvent[] events = this.keyCharacterMap.getEvents(keyString.toCharArray());
    if (events == null || events.length == 0) {
      return 0;
    }
    return events[0].getKeyCode();
  }
  private static Context getAppContext() {
    return UnityPlayer.currentActivity.getApplicationContext();
  }
  private void logPopupWarning(String windowFunctionName, String eventName) {
    Log.w("3D WebView", String.format("The web page tried to show a dialog popup using the JavaScript window.%s() API, but 3D WebView is unable to show those native popups when XR is enabled. If you want to display these popups in your application, you can use the AndroidGeckoWebView.%s event to achieve that.", windowFunctionName, eventName));
  }
  /**
   * Native code turns the HardwareBuffer into the handle that onImageAvailable sends to Unity.
   */
  private native long createVulkanImage(Object hardwareBuffer);
  /**
   * Fits the base size to the fullscreen element: for base 800x600 and a 1920x1080 video the
   * ratios are 2.4 and 1.8, and the larger, 2.4, is used because it is at least 1; for a 400x300
   * video both are 0.5 and the smaller is used.
   */
  private float computeScaleFactor() {
    float widthRatio = (float) fullscreenMetadata.width / this.baseWidth;
    float heightRatio = (float) fullscreenMetadata.height / this.baseHeight;
    float widthHeightMax = Math.max(widthRatio, heightRatio);
    if (widthHeightMax >= 1) {
      return widthHeightMax;
    }
    return Math.min(widthRatio, heightRatio);
  }
  private String resolveAssetUrl(String url) {
    boolean isAndroidAssetUrl = url.startsWith("file:///android_asset/");
    boolean isUnpackedAssetUrl = (url.startsWith("file:") || url.startsWith("jar:")) && url.contains("!/assets/");
    if (!isAndroidAssetUrl && !isUnpackedAssetUrl) {
      return url;
    }
    try {
      // Handle query string or fragment at end of URL.
      String filePath;
      String queryStringAndFragment;
      // A ? is checked first, so with both a query and a fragment everything from ? on is kept
      // together.
      if (url.contains("?")) {
        filePath = url.substring(0, url.indexOf("?"));
        queryStringAndFragment = url.substring(url.indexOf("?"));
      } else if (url.contains("#")) {
        filePath = url.substring(0, url.indexOf("#"));
        queryStringAndFragment = url.substring(url.indexOf("#"));
      } else{
        filePath = url;
        queryStringAndFragment = "";
      }
      // Get the path relative to the assets folder.
      String assetsRelativePath;
      if (isAndroidAssetUrl) {
        assetsRelativePath = filePath.replace("file:///android_asset/", "");
      } else {
        // Strip the archive path before 'assets'.
        assetsRelativePath = filePath.substring(filePath.indexOf("!/assets/") + "!/assets/".length());
      }

      Context context = getAppContext();
      // Throws if the asset doesn't exist.
      context.getAssets().open(assetsRelativePath).close();
      String[] pathSegments = assetsRelativePath.split("/");
      String filename = pathSegments[pathSegments.length - 1];
      // directoryOfFile is the relative path minus "/filename"; for a file at the asset root it is
      // empty, and copyAssetsDirectory then copies the entire asset root.
      String directoryOfFile = assetsRelativePath.substring(0, Math.max(0, assetsRelativePath.length() - (filename.length() + 1)));
      String cacheDirectory = context.getCacheDir().getAbsolutePath();
      String meltatiaDirectoryPath = GeckoWebView.joinPath(cacheDirectory, "Meltatia.WebView/LoadUrl");
      String destinationDirectoryPath = directoryOfFile.length() == 0 ? meltatiaDirectoryPath : GeckoWebView.joinPath(meltatiaDirectoryPath, directoryOfFile);
      String destinationPath = GeckoWebView.joinPath(destinationDirectoryPath, filename);
      // Check if the file has already been copied to the cache directory.
      File destinationFile = new File(destinationPath);
      boolean fileExistsInCache = GeckoWebView.extractedFilePaths.contains(destinationPath);
      // Copying happens when the file is missing or was not copied in this process, so files left
      // by an earlier run are refreshed once per process.
      if (!destinationFile.exists() || !fileExistsInCache) {
        this.copyAssetsDirectory(directoryOfFile, destinationDirectoryPath);
      }
      return "file://" + destinationPath + queryStringAndFragment;
    } catch (IOException e) {
      Log.e("3D WebView", "An exception occurred while converting an asset URL to an internal storage URL: " + e);
    }
    return url.replace("file:///android_asset/", "resource://android/assets/");
  }
  private static String joinPath(String basePath, String relativePath) {
    return new File(basePath, relativePath).getPath();
  }
  private static String resolveNativeValue(String licenseKey) {
    return GeckoWebView.gtifvs(licenseKey);
  }
  /**
   * Creates the one GeckoRuntime on first call: writes the prefs file, applies density,
   * about:config and any stored locales, then installs the built-in extension. The cached result
   * resolves to the runtime even if installation fails, and later builder changes never rebuild
   * it.
   */
  private static GeckoResult<GeckoRuntime> getRuntimeResult() {
    if (GeckoWebView.runtimeResult == null) {
      String configFilePath = GeckoWebView.writeGeckoConfigFile();
      GeckoWebView.runtimeSettingsBuilder.configFilePath(configFilePath);
      GeckoWebView.runtimeSettingsBuilder.displayDensityOverride(GeckoWebView.pixelDensity);
      GeckoWebView.runtimeSettingsBuilder.aboutConfigEnabled(true);
      GeckoRuntimeSettings settings = GeckoWebView.runtimeSettingsBuilder.build();
      if (GeckoWebView.locales != null) {
        settings.setLocales(GeckoWebView.locales);
      }
      final GeckoRuntime runtime = GeckoRuntime.create(getAppContext(), settings);
      GeckoWebView.runtimeResult = runtime.getWebExtensionController()
        .installBuiltIn("resource://android/assets/meltatia-webview-gecko-extension/")
        .then(new GeckoResult.OnValueListener<WebExtension, GeckoRuntime>() {
          @Override
          public GeckoResult<GeckoRuntime> onValue(WebExtension extension) {
            GeckoWebView.webExtension = extension;
            return GeckoResult.fromValue(runtime);
          }
        }, new GeckoResult.OnExceptionListener<GeckoRuntime>() {
          @Override
          public GeckoResult<GeckoRuntime> onException(Throwable exception) {
            Log.e("3D WebView", "An exception occurred while calling ensureBuiltIn() for the WebExtension.", exception);
            return GeckoResult.fromValue(runtime);
          }
        });
    }
    return GeckoWebView.runtimeResult;
  }
  final void sendUnityMessage(String methodName, String message) {
    UnityPlayer.UnitySendMessage(this.unityObjectName, methodName, message);
  }
  private static boolean checkLicense(String licenseKey) {
    return GeckoWebView.iet(licenseKey);
  }
  /**
   * Static defaults that only createSession(null) reads, so they affect sessions created
   * afterwards.
   */
  private static boolean storageEnabled;
  private static int userAgentMode;
  private static String userAgentOverride;
  private static final List<String> supportedSchemes;
  /**
   * Matches getScaledWidth so Unity coordinates land on the right surface pixels: 100 at density 2
   * and zoom 1 becomes 200, and in fullscreen with scale 2.4 becomes 240; results are truncated.
   */
  private int scaleToPixels(int size) {
    if (fullscreenMetadata == null) {
      return (int) (size * pixelDensity * this.zoomFactor);
    }
    return (int) (size * this.computeScaleFactor());
  }
  private static final TouchEventType[] touchEventTypes;
  /**
   * Absolute paths copied by copyAssetFile in this process; static and never cleared.
   */
  private static Set<String> extractedFilePaths = new HashSet<>();
  /**
   * Held until the runtime is created; after that setLocales applies to the live runtime instead.
   */
  private static String[] locales;
  private static float pixelDensity;
  private static final HashMap<String, Integer> keyCodeMap;
  private static boolean cameraAndMicrophoneEnabled;
  private static boolean geolocationEnabled;
  /**
   * Collects runtime settings until getRuntimeResult builds them; some setters also push the
   * change to a runtime that already exists.
   */
  private static GeckoRuntimeSettings.Builder runtimeSettingsBuilder;
  /**
   * Posted to the UI thread because getRuntimeResult may create the runtime there; all stored data
   * kinds are cleared once it resolves.
   */
  public static void clearAllData() {
    GeckoWebView.runOnUiThread(() -> {
      GeckoWebView.getRuntimeResult().then(new StorageClearListener());
    });
  }
  public static void ensureBuiltInExtension(final String resourceUri, final String id) {
    GeckoWebView.runOnUiThread(() -> {
      GeckoWebView.getRuntimeResult().then(new BuiltInExtensionListener(resourceUri, id));
    });
  }
  /**
   * callback receives the runtime once it exists, creating it first if needed.
   */
  public static void getGeckoRuntime(Consumer<Object> callback) {
    GeckoWebView.runOnUiThread(() -> {
      GeckoWebView.getRuntimeResult().then(new RuntimeConsumerListener(callback));
    });
  }
  /**
   * Changes the default for future sessions and overrides the user agent of every initialized
   * view.
   */
  public static void globallySetUserAgent(String value) {
    GeckoWebView.userAgentOverride = value;
    for (GeckoWebView instance : GeckoWebView.instances) {
      instance.session.getSettings().setUserAgentOverride(value);
    }
  }
  /**
   * Switches the mode and clears any override, both for future sessions and for every initialized
   * view, so an earlier custom string stops applying.
   */
  public static void globallySetUserAgent(boolean isMobile) {
    userAgentMode = isMobile ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP;
    GeckoWebView.userAgentOverride = null;
    for (GeckoWebView instance : GeckoWebView.instances) {
      instance.session.getSettings().setUserAgentMode(userAgentMode);
      instance.session.getSettings().setUserAgentOverride(null);
    }
  }
  private static native boolean iet(String licenseKey);
  private static native String gtifvs(String licenseKey);
  private static Pattern contentDispositionPattern;
  private static boolean xrContextSet;
  private static Pattern encodedFilenamePattern;
  /**
   * Latches as many frames as were counted since the last call, under the SurfaceTexture lock
   * shared with setRenderingEnabled and applyDisplaySize; with rendering off it returns before
   * reading the count, which keeps accumulating.
   */
  private void updateTexture() {
    if (surfaceTexture == null || !renderingEnabled.get()) {
      return;
    }
    int count = frameCounter.getAndSet(0);
    if (count <= 0) {
      return;
    }
    synchronized (this.surfaceTexture) {
      for (int i = 0; i < count; i++) {
        this.surfaceTexture.updateTexImage();
      }
    }
  }

  /**
   * Recomputes the scaled size, then rebuilds the ImageReader or resizes the SurfaceTexture
   * buffer, and finally rebinds the display on the UI thread so Gecko renders at the new size.
   */
  private void applyDisplaySize() {
    int scaledWidth = this.getScaledWidth();
    int scaledHeight = this.getScaledHeight();
    if (this.useImageReader) {
      recreateImageReader(scaledWidth, scaledHeight);
    } else {
      synchronized (this.surfaceTexture) {
        this.surfaceTexture.setDefaultBufferSize(scaledWidth, scaledHeight);
      }
    }
    runOnUiThread(() -> {
      refreshDisplaySurface();
    });
  }
  private int getScaledHeight() {
    float scaledHeight = fullscreenMetadata == null ? baseHeight * pixelDensity * this.zoomFactor : baseHeight * this.computeScaleFactor();
    return (int) scaledHeight;
  }
  private 
  int getScaledWidth() {
    float scaledWidth = fullscreenMetadata == null ? baseWidth * pixelDensity * this.zoomFactor : baseWidth * this.computeScaleFactor();
    return (int) scaledWidth;
  }
  /**
   * Does nothing unless enabled through setAudioFocusRecoveryEnabled; otherwise restoreAudioFocus
   * runs now and again from a one-shot Timer after 1 ms, which then cancels itself so its thread
   * ends.
   */
  private static void recoverAudioFocus(String eventName) {
    if (!GeckoWebView.audioFocusRecoveryEnabled) {
      return;
    }
    Log.d("3D WebView", "Audio focus recovery triggered for reason: " + eventName);
    GeckoWebView.restoreAudioFocus();
    // Run the recovery a second time shortly afterwards.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
        @Override
        public void run() {
          GeckoWebView.restoreAudioFocus();
          timer.cancel();
        }
      }, 1);
  }
  private static boolean audioFocusRecoveryEnabled = false;
  /**
   * Loads the low-gain audio page from AudioFocusRecoveryLoader into the shared session, on the UI
   * thread because the runtime and session may be created there.
   */
  public static void restoreAudioFocus() {
    runOnUiThread(() -> {
      getSharedSessionResult().then(new AudioFocusRecoveryLoader());
    });
  }
  /**
   * Non-null once the runtime has been requested; setters check it to decide whether a change can
   * still go into the builder.
   */
  private static GeckoResult<GeckoRuntime> runtimeResult;
  private static GeckoSession sharedSession;
  private static boolean autoplayEnabled;
  private static boolean ignoreCertificateErrors;
  /**
   * Writes a YAML prefs file into the app files directory: three fixed prefs, overridden by any
   * app preferences, which are then dropped so they apply once. Each entry becomes a line such as
   * "  media.cubeb.sandbox: false" under "prefs:"; values are written as given. Returns null if
   * writing fails.
   */
  private static String writeGeckoConfigFile() {
    final Map<String, String> prefs = new HashMap<String, String>() {
      {
        put("security.fileuri.strict_origin_policy", "false");
        put("security.webauth.webauthn", "false");
        put("media.cubeb.sandbox", "false");
      }
    };
    if (GeckoWebView.preferences != null) {
      prefs.putAll(GeckoWebView.preferences);
      GeckoWebView.preferences = null;
    }

    List<String> formatted = new ArrayList<String>();
    for (Map.Entry<String,String> entry : prefs.entrySet()) {
      formatted.add(String.format("  %s: %s", entry.getKey(), entry.getValue()));
    }

    StringBuilder config = new StringBuilder("prefs:");
    for (String line : formatted) {
      config.append("\n" + line);
    }
    String filePath = GeckoWebView.getAppContext().getFilesDir().getPath() + File.separator + "meltatia-gecko-config.yaml";
    try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
      outputStream.write(config.toString().getBytes());
    } catch (IOException e) {
      Log.e("3D WebView", "An error occurred while trying to write to the Gecko user preference file: " + e);
      return null;
    }
    return filePath;
  }
  private static boolean drmEnabled;
  private static Map<String, String> preferences;
  /**
   * pauseAll and resumeAll iterate a copy of instances, so views added or removed during the loop
   * don't disturb it.
   */
  public static void pauseAll() {
    for (GeckoWebView instance : (ArrayList<GeckoWebView>) GeckoWebView.instances.clone()) {
      instance.pause();
    }
  }
  public static void resumeAll() {
    for (GeckoWebView instance : (ArrayList<GeckoWebView>) GeckoWebView.instances.clone()) {
      instance.resume();
    }
  }
  public static void setAudioFocusRecoveryEnabled(boolean enabled) {
    GeckoWebView.audioFocusRecoveryEnabled = enabled;
  }
  public static void setAutoplayEnabled(boolean enabled) {
    GeckoWebView.autoplayEnabled = enabled;
  }
  public static void setCameraAndMicrophoneEnabled(boolean enabled) {
    GeckoWebView.cameraAndMicrophoneEnabled = enabled;
  }
  /**
   * Stores the value for a runtime not yet built and, if one was already requested, applies it
   * once it resolves; setEnterpriseRootsEnabled and setRemoteDebuggingEnabled follow the same
   * pattern.
   */
  public static void setConsoleOutputEnabled(final boolean enabled) {
    GeckoWebView.runtimeSettingsBuilder.consoleOutput(enabled);
    if (GeckoWebView.runtimeResult != null) {
      GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setConsoleOutputEnabled(enabled);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }
  /**
   * Only updates the builder, so it takes effect only when called before the runtime is created.
   */
  public static void setDebugLoggingEnabled(boolean enabled) {
    GeckoWebView.runtimeSettingsBuilder.debugLogging(enabled);
  }
  public static void setDrmEnabled(boolean enabled) {
    GeckoWebView.drmEnabled = enabled;
  }
  public static void setEnterpriseRootsEnabled(final boolean enabled) {
    GeckoWebView.runtimeSettingsBuilder.enterpriseRootsEnabled(enabled);
    if (GeckoWebView.runtimeResult != null) {
      GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setEnterpriseRootsEnabled(enabled);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }
  public static void setGeolocationEnabled(boolean enabled) {
    GeckoWebView.geolocationEnabled = enabled;
  }
  public static void setIgnoreCertificateErrors(boolean enabled) {
    GeckoWebView.ignoreCertificateErrors = enabled;
  }
  public static void setLocales(final String[] locales) {
    if (GeckoWebView.runtimeResult == null) {
      GeckoWebView.locales = locales;
      return;
    }
    GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoRuntime runtime) {
        runtime.getSettings().setLocales(locales);
        return GeckoResult.fromValue(null);
      }
    });
  }
  /**
   * Returns an error message or null. Density cannot change once the runtime was requested, since
   * it is built into the runtime settings, and zero or negative values are rejected.
   */
  public static String setPixelDensity(float pixelDensity) {
    if (GeckoWebView.runtimeResult != null) {
      return "The pixel density cannot be changed because the Gecko runtime has already been started. To avoid this issue, please call SetPixelDensity() from within Awake().";
    }
    if (pixelDensity <= 0) {
      return "Invalid pixel density: " + pixelDensity;
    }
    GeckoWebView.pixelDensity = pixelDensity;
    return null;
  }
  /**
   * Accepted only before the runtime is requested; writeGeckoConfigFile merges them and then
   * clears them.
   */
  public static boolean setPreferences(Map<String, String> prefs) {
    if (GeckoWebView.runtimeResult == null) {
      GeckoWebView.preferences = prefs;
      return true;
    }
    return false;
  }
  public static void setRemoteDebuggingEnabled(final boolean enabled) {
    GeckoWebView.runtimeSettingsBuilder.remoteDebuggingEnabled(enabled);
    if (GeckoWebView.runtimeResult != null) {
      GeckoWebView.runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setRemoteDebuggingEnabled(enabled);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }
  /**
   * Disabling clears all stored data now and makes later createSession(null) sessions private;
   * existing sessions keep their mode.
   */
  public static void setStorageEnabled(boolean enabled) {
    GeckoWebView.storageEnabled = enabled;
    if (!enabled) {
      GeckoWebView.clearAllData();
    }
  }
  /**
   * Works only before the runtime is requested; on success it hands the context to GeckoVRManager
   * and lets PermissionHandler allow XR requests.
   */
  public static boolean setXRContext(long context) {
    if (GeckoWebView.runtimeResult == null) {
      GeckoWebView.xrContextSet = true;
      GeckoVRManager.setExternalContext(context);
      return true;
    }
    return false;
  }
}
