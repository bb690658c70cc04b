/*
 * Builds an HTML page whose one embed element fills the viewport with the PDF at a given URL.
 */
package com.meltatia.webview.gecko;

class PdfHtml {
  // A page that shows the PDF at pdfUrl across the whole view.
  static String forUrl(String pdfUrl) {
    // Ampersands are escaped first so the ampersands the quote escape adds are not escaped twice;
    // escaped quotes cannot end the src attribute.
    String url = pdfUrl.replace("&", "&amp;").replace("\"", "&quot;");
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style>html,body{margin:0;height:100%}</style></head>"
        + "<body><embed src=\"" + url + "\" type=\"application/pdf\" width=\"100%\" height=\"100%\"></body></html>";
  }
}
