/* Stand-in for the Google Mobile Ads (AdMob) SDK: SDK initialization. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /** The thread the SDK was last initialized on. */
    public static volatile Thread initThread;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initThread = Thread.currentThread();
    }
}
