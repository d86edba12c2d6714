/* Stand-in for the Fyber Marketplace (Inneractive) SDK: SDK setup, log level and GDPR consent. */
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {
    /** The thread the SDK was last initialized on. */
    public static volatile Thread initThread;

    private static String appId;
    private static int logLevel;
    private static Boolean gdprConsent;

    private InneractiveAdManager() {
    }

    public static String getVersion() {
        return "7.8.1";
    }

    public static void initialize(Context context, String appId) {
        initThread = Thread.currentThread();
        InneractiveAdManager.appId = appId;
    }

    public static void setLogLevel(int logLevel) {
        InneractiveAdManager.logLevel = logLevel;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }
}
