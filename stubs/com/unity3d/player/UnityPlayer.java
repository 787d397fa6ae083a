package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine supplies in the game. It holds the
 * members the plugin uses: the game's activity, and UnitySendMessage, which here only logs the
 * message under the tag "Unity" instead of delivering it to a game object.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
