/* Stand-in for the AppLovin SDK: a banner view that renders a loaded ad. */
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
        // The view takes the ad's size, in dp.
        setMinimumWidth(Math.round(size.width * getResources().getDisplayMetrics().density));
        setMinimumHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
    }

    /** Nothing is clicked here, so the listener is never told. */
    public void setAdClickListener(AppLovinAdClickListener clickListener) {
    }

    /** The view never opens full screen nor fails to display, so the listener is never told. */
    public void setAdViewEventListener(AppLovinAdViewEventListener eventListener) {
    }

    /** The view stands for the rendered ad; nothing more is drawn. */
    public void renderAd(AppLovinAd ad) {
    }

    public void destroy() {
        removeAllViews();
    }
}
