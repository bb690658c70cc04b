/*
 * Describes a page's file picker request, with callbacks to give paths or cancel.
 */
package com.meltatia.webview.gecko;

public class FileSelectionRequest {
  public String[] acceptFilters;
  public boolean multipleAllowed;
  public Consumer<String[]> continueCallback;
  public Runnable cancelCallback;
}
