/*
 * Caches the system Vibrator in a static field and turns an integer level into a vibration length
 * in steps of 10 milliseconds. onCreate fills the cache, and isAvailable fills it again whenever
 * it is still empty.
 */
package com.renvomex.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

/** 振动 */
public class Vibration {

    /** 服务 */
    static private Vibrator service;

    /** 步长 */
    static private final int step = 10;

    /** 创建 */
    static public final void onCreate() {
        cacheSystemService();
    }

    /** 初始化服务 */
    static private final void cacheSystemService() {
        /* 振动服务 */
        service = (Vibrator) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** 振动等级 */
    static public final void vibrate(int level) {
        if ( isAvailable() ) {
            /* 等级控制的振动 */
            service.vibrate( (level + 1) * step );
        }
    }

    /** 是否可用 */
    static public final boolean isAvailable() {
        // With an empty cache, this call fills it but still returns false, so the first vibrate
        // call after that does nothing and only a later call can vibrate.
        if ( isSystemServiceAvailable() ) {
            /* 硬件是否支持 */
            return service.hasVibrator();
        } else {
            /* 初始化系统服务 */
            cacheSystemService();
        }
        /* 正在初始化, 现在假设不可用直到更新 */
        return false;
    }

    /** 系统服务是否可用 */
    static private final boolean isSystemServiceAvailable() {
        return service != null;
    }

}
