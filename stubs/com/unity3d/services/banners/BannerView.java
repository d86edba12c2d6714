/*
 * Stand-in for the Unity Ads SDK: a banner view. load() answers on the main thread: loaded, or
 * NO_FILL when the placement id contains "nofill". Its minimum size is the requested size.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private IListener listener;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * This stub never fetches or shows a creative and never reports a click or leaving the app;
     * the real view loads its ad from Unity's servers.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                if (placementId.contains("nofill"))
                    listener.onBannerFailedToLoad(BannerView.this, new BannerErrorInfo("No fill for " + placementId, BannerErrorCode.NO_FILL));
                else
                    listener.onBannerLoaded(BannerView.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
