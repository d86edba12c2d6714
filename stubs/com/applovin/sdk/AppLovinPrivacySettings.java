/* Stand-in for the AppLovin SDK: the user's consent flag. The stand-in serves the same ads either
 * way, so it keeps nothing. */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
    }
}
