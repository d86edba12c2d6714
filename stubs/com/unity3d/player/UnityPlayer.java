/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is a host program and is not rebuilt).
 * It holds the current activity and logs each message that the game's scripts would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * This stub only logs; the engine delivers the message to the method of the named scene
     * object.
     */
    public static void UnitySendMessage(String obj, String method, String arg) {
        Log.i("Unity", "UnitySendMessage " + obj + "." + method + "(" + arg + ")");
    }
}
