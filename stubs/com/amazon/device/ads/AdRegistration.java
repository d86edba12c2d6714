/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: registers the app key. */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    /** Set by the project's test mode through reflection; bids are made alike either way. */
    private static boolean testMode;
    private static AdRegistration instance;

    private AdRegistration() {
    }

    /**
     * appKey and context are ignored here, while the real SDK registers the app key with them.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration();
        }
        return instance;
    }

    /** The stand-in logs nothing, so the switch changes nothing. */
    public static void enableLogging(boolean enabled) {
    }
}
