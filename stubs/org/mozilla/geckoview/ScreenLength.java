// Stand-in for GeckoView's ScreenLength (the browser engine can't be had here): a length in pixels.
package org.mozilla.geckoview;

/**
 * Only pixel lengths exist here, unlike GeckoView.
 */
public class ScreenLength {
  public final double pixels;

  private ScreenLength(double pixels) {
    this.pixels = pixels;
  }

  public static ScreenLength fromPixels(double pixels) {
    return new ScreenLength(pixels);
  }

  @Override
  public String toString() {
    return String.valueOf(pixels);
  }
}
