// Stand-in for GeckoView's WebResponse (the browser engine can't be had here): a response the engine
// hands on, with lower-case header names.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

/**
 * Lacks the status code that GeckoView's WebResponse carries.
 */
public class WebResponse {
  public final String uri;
  public final Map<String, String> headers;
  public final InputStream body;

  public WebResponse(String uri, Map<String, String> headers, InputStream body) {
    this.uri = uri;
    this.headers = headers;
    this.body = body;
  }
}
