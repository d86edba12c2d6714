/*
 * Stand-in for the IronSource SDK: demand-only interstitial events, keyed by placement id.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyInterstitialListener {
    void onInterstitialAdReady(String placementId);

    void onInterstitialAdLoadFailed(String placementId, IronSourceError error);

    void onInterstitialAdOpened(String placementId);

    void onInterstitialAdClosed(String placementId);

    void onInterstitialAdShowFailed(String placementId, IronSourceError error);

    void onInterstitialAdClicked(String placementId);
}
