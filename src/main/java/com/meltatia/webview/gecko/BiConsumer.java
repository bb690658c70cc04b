/*
 * A two-argument callback, used for credential answers and popup notices.
 */
package com.meltatia.webview.gecko;

public interface BiConsumer<T, U> {
  void accept(T t, U u);
}
