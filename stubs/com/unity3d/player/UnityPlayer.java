/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which Unity brings at run time; Unity is not
 * rebuilt here. It holds the activity that Unity would set and logs, under the tag "Unity", each
 * message that Unity's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
