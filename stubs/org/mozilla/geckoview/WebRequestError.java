// Stand-in for GeckoView's WebRequestError (the browser engine can't be had here): a load error's code.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
  public final int code;

  public WebRequestError(int code) {
    this.code = code;
  }
}
