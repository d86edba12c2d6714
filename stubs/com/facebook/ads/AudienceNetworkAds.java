/* Stand-in for the Facebook Audience Network SDK: SDK initialization. */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }

    /**
     * Answers a load on the main thread: no fill (1001) when the placement id contains "nofill",
     * else onLoaded (when given) runs before the listener hears the load.
     */
    static void load(final String placementId, final Ad ad, final AdListener listener, final Runnable onLoaded) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (String.valueOf(placementId).contains("nofill")) {
                    listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                } else {
                    if (onLoaded != null) onLoaded.run();
                    listener.onAdLoaded(ad);
                }
            }
        });
    }
}
