/*
 * Stand-in for the IronSource SDK: demand-only rewarded video events, keyed by placement id.
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface ISDemandOnlyRewardedVideoListener {
    void onRewardedVideoAdLoadSuccess(String placementId);

    void onRewardedVideoAdLoadFailed(String placementId, IronSourceError error);

    void onRewardedVideoAdOpened(String placementId);

    void onRewardedVideoAdClosed(String placementId);

    void onRewardedVideoAdShowFailed(String placementId, IronSourceError error);

    void onRewardedVideoAdClicked(String placementId);

    void onRewardedVideoAdRewarded(String placementId);
}
