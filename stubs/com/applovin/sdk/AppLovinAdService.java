/* Stand-in for the AppLovin SDK: loads ads. A load fills unless its zone id contains "nofill"
 * (then error 204, no fill); the listener is told on the main thread. */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    private static final int NO_FILL = 204;

    AppLovinAdService() {
    }

    /** Loads for the default zone (""). */
    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        loadNextAdForZoneId("", listener);
    }

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (String.valueOf(zoneId).contains("nofill")) {
                    listener.failedToReceiveAd(NO_FILL);
                } else {
                    listener.adReceived(new AppLovinAd() {
                    });
                }
            }
        });
    }
}
