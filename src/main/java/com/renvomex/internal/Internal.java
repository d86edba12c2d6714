package com.renvomex.internal;

import com.unity3d.player.UnityPlayer;

/** 内部 */
public class Internal {

    /** 包名 */
    static public String getPackageName() {
        // The app's own package name, read from the activity Unity runs in.
        return UnityPlayer.currentActivity.getPackageName();
    }

}
