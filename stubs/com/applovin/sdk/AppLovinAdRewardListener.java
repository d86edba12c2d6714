/* Stand-in for the AppLovin SDK: the reward listener type a rewarded show takes. */
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
