/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: a full-screen ad that renders a bid. fetchAd loads when the
 * rendering map carries a bid, else fails; show() opens the ad, fires its impression and closes
 * it. The listener is told on the main thread. */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

public class DTBAdInterstitial {
    private final DTBAdInterstitialListener listener;
    private final View view;
    private boolean loaded;

    public DTBAdInterstitial(Activity activity, DTBAdInterstitialListener listener) {
        this.listener = listener;
        this.view = new FrameLayout(activity);
    }

    public void fetchAd(final Map<String, Object> renderingMap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Loading succeeds only when the map has a bidId, while the real SDK downloads and
                // renders the creative.
                loaded = renderingMap != null && renderingMap.get("bidId") != null;
                if (loaded) {
                    listener.onAdLoaded(view);
                } else {
                    listener.onAdFailed(view);
                }
            }
        });
    }

    public void show() {
        final boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!wasLoaded) {
                    listener.onAdFailed(view);
                    return;
                }
                // Nothing is put on screen: open, impression and close fire back to back, where
                // the real ad waits for the user.
                listener.onAdOpen(view);
                listener.onImpressionFired(view);
                listener.onAdClosed(view);
            }
        });
    }
}
