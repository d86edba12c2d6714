/* Stand-in for the Google Mobile Ads (AdMob) SDK: a banner view; a load reports to its AdListener on the main
 * thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        // The view takes the ad's size, in dp.
        setMinimumWidth(Math.round(adSize.width * getResources().getDisplayMetrics().density));
        setMinimumHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
    }

    /**
     * The real AdView throws when the size or unit id is unset; here loading goes on, and a null
     * unit id fills.
     */
    public void loadAd(AdRequest request) {
        AdRequest.load(adUnitId, adListener, new Runnable() {
            @Override
            public void run() {
                if (!destroyed) adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
