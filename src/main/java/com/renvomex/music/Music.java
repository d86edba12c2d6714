package com.renvomex.music;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

/** 音乐 */
public class Music {

    /** 服务 */
    static private AudioManager service;

    /** 创建 */
    static public final void onCreate() {
        /* 音频服务 */
        service = (AudioManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

}
