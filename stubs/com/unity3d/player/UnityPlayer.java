// Stand-in for Unity, the host program that loads this plug-in: only what the plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
  public static Activity currentActivity;

  /**
   * Only logs; Unity delivers the message to the named object's method.
   */
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    Log.i("Unity", gameObject + " " + methodName + " " + message);
  }
}
