/* Stand-in for the Google Mobile Ads (AdMob) SDK: an ad request and its error codes. A request fills unless the
 * ad unit id it is loaded for contains "nofill". */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    final String requestAgent;
    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        requestAgent = builder.requestAgent;
        testDevices = builder.testDevices;
        networkExtras = builder.networkExtras;
    }

    /** Loads for the unit id on the main thread: onLoaded after a fill, else a no-fill error. */
    static void load(final String adUnitId, final Runnable onLoaded, final LoadFailure onFailed) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (String.valueOf(adUnitId).contains("nofill")) {
                    onFailed.failed(new LoadAdError(ERROR_CODE_NO_FILL));
                } else {
                    onLoaded.run();
                }
            }
        });
    }

    interface LoadFailure {
        void failed(LoadAdError error);
    }

    public static final class Builder {
        private String requestAgent;
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
