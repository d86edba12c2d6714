/* Stand-in for the Google Mobile Ads (AdMob) SDK: an ad request and its error codes. A request fills unless the
 * ad unit id it is loaded for contains "nofill". */
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Loads for the unit id on the main thread: onFill runs after a fill, else the listener hears a no-fill error. */
    static void load(final String adUnitId, final AdListener listener, final Runnable onFill) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (String.valueOf(adUnitId).contains("nofill")) {
                    listener.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL));
                } else {
                    onFill.run();
                }
            }
        });
    }

    /** The stand-in serves every request alike, so the agent, test devices and extras are not kept. */
    public static final class Builder {
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
