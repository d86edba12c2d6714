/* Stand-in for the AppLovin SDK: the outcome of a load; error code 204 means no fill. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
