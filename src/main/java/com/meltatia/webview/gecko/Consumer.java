/*
 * A one-argument callback, used for chosen file paths and captured bytes.
 */
package com.meltatia.webview.gecko;

public interface Consumer<T> {
  void accept(T t);
}
