/* Stand-in for the Facebook Audience Network SDK: the reward events of an ad. */
package com.facebook.ads;

public interface RewardedAdListener {
    void onRewardedAdCompleted();

    void onRewardedAdServerSucceeded();

    void onRewardedAdServerFailed();
}
