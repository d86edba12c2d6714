/* Stand-in for the Facebook Audience Network SDK: the interstitial events, with reward and activity ones. */
package com.facebook.ads;

public interface InterstitialAdExtendedListener extends InterstitialAdListener, RewardedAdListener {
    void onInterstitialActivityDestroyed();
}
