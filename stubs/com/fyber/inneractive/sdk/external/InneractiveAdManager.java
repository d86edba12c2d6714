/* Stand-in for the Fyber Marketplace (Inneractive) SDK: SDK setup, log level and GDPR consent. */
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {
    private static String appId;
    private static int logLevel;
    private static Boolean gdprConsent;

    private InneractiveAdManager() {
    }

    public static String getVersion() {
        return "7.8.1";
    }

    public static void initialize(Context context, String appId) {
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
