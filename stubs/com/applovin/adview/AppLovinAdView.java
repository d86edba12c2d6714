/* Stand-in for the AppLovin SDK: a banner view that renders a loaded ad. */
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdClickListener clickListener;
    private AppLovinAdViewEventListener eventListener;
    private AppLovinAd ad;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        // The view takes the ad's size, in dp.
        setMinimumWidth(Math.round(size.width * getResources().getDisplayMetrics().density));
        setMinimumHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void renderAd(AppLovinAd ad) {
        this.ad = ad;
    }

    public void destroy() {
        ad = null;
        removeAllViews();
    }
}
