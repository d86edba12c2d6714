/* Stand-in for the Amazon Publisher Services (APS / DTB) SDK: a banner view that renders a bid. fetchAd loads when the
 * rendering map carries a bid, else fails; the listener is told on the main thread. */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class DTBAdView extends FrameLayout {
    private final DTBAdBannerListener listener;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void fetchAd(final Map<String, Object> renderingMap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (renderingMap != null && renderingMap.get("bidId") != null) {
                    listener.onAdLoaded(DTBAdView.this);
                } else {
                    listener.onAdFailed(DTBAdView.this);
                }
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
