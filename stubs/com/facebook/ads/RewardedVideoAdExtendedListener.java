/* Stand-in for the Facebook Audience Network SDK: the rewarded video events, with the activity one. */
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends RewardedVideoAdListener {
    void onRewardedVideoActivityDestroyed();
}
