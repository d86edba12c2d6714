/*
 * Stand-in for the InMobi SDK: a banner view. load() answers on the main thread: loaded, or no fill
 * for a placement id below zero. It loads one ad per load() and shows it without animation, so the
 * refresh and animation settings and the extras change nothing and are not kept.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

public class InMobiBanner extends FrameLayout {

    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setAnimationType(AnimationType type) {
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                InMobiAdRequestStatus status = InMobiAdRequestStatus.forPlacement(placementId);
                if (status == null) {
                    // The ad takes the size the app laid the banner out for.
                    if (getLayoutParams() != null) {
                        setMinimumWidth(getLayoutParams().width);
                        setMinimumHeight(getLayoutParams().height);
                    }
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                } else
                    listener.onAdLoadFailed(InMobiBanner.this, status);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
