/*
 * Stand-in for the InMobi SDK: banner events, a class whose methods a listener overrides.
 */
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public abstract class BannerAdEventListener {
    public void onAdLoadSucceeded(InMobiBanner banner) {}

    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {}

    public void onAdClicked(InMobiBanner banner, Map<Object, Object> params) {}
}
