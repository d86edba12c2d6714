/*
 * Stand-in for the Vungle SDK: a banner view. The first time it is made visible it reports the ad's
 * start to its play callback.
 */
package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * This view stays empty; the SDK's banner renders the ad's creative inside it.
 */
public class VungleBanner extends FrameLayout {

    private final String placementId;
    private final PlayAdCallback callback;
    private boolean started;
    private boolean destroyed;

    VungleBanner(Context context, String placementId, PlayAdCallback callback) {
        super(context);
        // A 320x50 dp banner.
        setMinimumWidth(Math.round(320 * getResources().getDisplayMetrics().density));
        setMinimumHeight(Math.round(50 * getResources().getDisplayMetrics().density));
        this.placementId = placementId;
        this.callback = callback;
    }

    public void setAdVisibility(boolean visible) {
        if (visible && !started && !destroyed) {
            started = true;
            callback.onAdStart(placementId);
        }
    }

    public void destroyAd() {
        destroyed = true;
        removeAllViews();
    }
}
