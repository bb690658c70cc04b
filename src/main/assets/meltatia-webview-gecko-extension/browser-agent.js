// The browser agent: the page side of GeckoWebView, joined to it through the native port "meltatia.browserAgent".
// It runs the scripts that executeJavaScript sends, in the page, gives those scripts
// _meltatiaInternal.pointerInputManager, and forwards the page's console messages.
"use strict";

const page = window.wrappedJSObject;
const port = browser.runtime.connectNative("meltatia.browserAgent");

port.onMessage.addListener((message) => {
  if (!message || message.type !== "meltatia.executeJavaScript") {
    return;
  }
  let result;
  try {
    result = page.eval(message.javaScript);
  } catch (error) {
    result = error;
  }
  if (message.resultCallbackId != null) {
    port.postMessage(JSON.stringify({
      type: "meltatia.webview.javaScriptResult",
      resultCallbackId: message.resultCallbackId,
      result: String(result)
    }));
  }
});

// Unity's buttons (0 left, 1 right, 2 middle) as the DOM numbers them.
const domButtons = [0, 2, 1];

function dispatchMouseEvent(type, x, y, button, clickCount) {
  const target = document.elementFromPoint(x, y) || document.documentElement;
  target.dispatchEvent(new MouseEvent(type, {
    bubbles: true,
    cancelable: true,
    view: window,
    clientX: x,
    clientY: y,
    button: domButtons[button] || 0,
    detail: clickCount
  }));
}

const pointerInputManager = {
  click(x, y) {
    for (const type of ["mousedown", "mouseup", "click"]) {
      dispatchMouseEvent(type, x, y, 0, 1);
    }
  },
  pointerDown(x, y, button, clickCount) {
    dispatchMouseEvent("mousedown", x, y, button, clickCount);
  },
  pointerUp(x, y, button, clickCount) {
    dispatchMouseEvent("mouseup", x, y, button, clickCount);
    if (button === 1) {
      dispatchMouseEvent("contextmenu", x, y, button, clickCount);
      return;
    }
    dispatchMouseEvent(button === 0 ? "click" : "auxclick", x, y, button, clickCount);
    if (button === 0 && clickCount === 2) {
      dispatchMouseEvent("dblclick", x, y, button, clickCount);
    }
  }
};
page._meltatiaInternal = cloneInto({ pointerInputManager }, window, { cloneFunctions: true });

// The page's console messages go to GeckoWebView while window._meltatiaConsoleEnabled is not false.
for (const level of ["log", "info", "warn", "error", "debug"]) {
  const original = page.console[level];
  exportFunction(function (...args) {
    if (page._meltatiaConsoleEnabled !== false) {
      port.postMessage(JSON.stringify({
        type: "meltatia.webview.consoleMessageLogged",
        level,
        message: args.map(String).join(" ")
      }));
    }
    return original.apply(page.console, args);
  }, page.console, { defineAs: level });
}

port.postMessage("meltatia.webview.gecko.browserAgentReady");
