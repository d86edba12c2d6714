/* Stand-in for the Google Mobile Ads (AdMob) SDK: the reward a user earned by watching a rewarded ad. */
package com.google.android.gms.ads.rewarded;

/**
 * Has no amount or type here, unlike the real RewardItem.
 */
public interface RewardItem {
}
