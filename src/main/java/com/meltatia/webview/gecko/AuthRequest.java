/*
 * Carries an HTTP auth prompt's host and proxy flag, with callbacks to answer or cancel it.
 */
package com.meltatia.webview.gecko;

public class AuthRequest {
  public String host;
  public boolean isProxy;
  public BiConsumer<String, String> credentialsCallback;
  public Runnable cancelCallback;
}
