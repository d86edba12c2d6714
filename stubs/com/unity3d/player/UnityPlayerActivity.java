/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is a host program and is not
 * rebuilt). It sets UnityPlayer.currentActivity when the activity is created, as the engine does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The real activity also creates the engine's player view and shows it, which this stub does not.
 */
public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
