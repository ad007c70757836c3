/*
 * Stand-in for Unity's player class, which the engine provides at run time: the game's running
 * activity, and UnitySendMessage, which here prints what Unity's receiver would get on one line.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
  public static Activity currentActivity;

  public static void UnitySendMessage(String receiver, String method, String message) {
    System.out.println(receiver + " " + method + " " + message);
  }
}
