/* Stand-in for the Google Mobile Ads (AdMob) SDK: SDK initialization. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Does nothing here, where the real call starts the SDK.
     */
    public static void initialize(Context context) {
    }
}
