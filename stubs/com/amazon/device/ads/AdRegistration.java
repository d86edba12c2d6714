/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: registers the app key. */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    /** The thread the SDK was last initialized on. */
    public static volatile Thread initThread;

    private static boolean testMode;
    private static boolean logging;
    private static AdRegistration instance;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        initThread = Thread.currentThread();
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }
}
