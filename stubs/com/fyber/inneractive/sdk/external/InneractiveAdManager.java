/* Stand-in for the Fyber Marketplace (Inneractive) SDK: SDK setup, log level and GDPR consent. The
 * stand-in serves the same ads whatever these say, so it keeps none of them. */
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {
    private InneractiveAdManager() {
    }

    public static String getVersion() {
        return "7.8.1";
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void clearGdprConsentData() {
    }
}
