// Stand-in for GeckoView's GeckoDisplay (the browser engine can't be had here, nor a renderer): keeps the
// surface and its size; its pixels are a blank bitmap of that size.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

public class GeckoDisplay {
  public SurfaceInfo surfaceInfo;

  public static class SurfaceInfo {
    public final Surface surface;
    public final int width;
    public final int height;

    SurfaceInfo(Surface surface, int width, int height) {
      this.surface = surface;
      this.width = width;
      this.height = height;
    }

    public static class Builder {
      private final Surface surface;
      private int width;
      private int height;

      public Builder(Surface surface) {
        this.surface = surface;
      }

      public Builder size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
      }

      public SurfaceInfo build() {
        return new SurfaceInfo(surface, width, height);
      }
    }
  }

  /**
   * Only records the surface; GeckoView starts drawing the page into it.
   */
  public void surfaceChanged(SurfaceInfo info) {
    surfaceInfo = info;
    Log.i("GeckoView", "GeckoDisplay.surfaceChanged " + info.width + "x" + info.height);
  }

  public void surfaceDestroyed() {
    surfaceInfo = null;
    Log.i("GeckoView", "GeckoDisplay.surfaceDestroyed");
  }

  public GeckoResult<Bitmap> capturePixels() {
    if (surfaceInfo == null) {
      return GeckoResult.fromException(new IllegalStateException("No surface"));
    }
    return GeckoResult.fromValue(Bitmap.createBitmap(surfaceInfo.width, surfaceInfo.height, Bitmap.Config.ARGB_8888));
  }
}
