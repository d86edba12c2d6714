/*
 * Stand-in for the IronSource SDK (demand-only mode): IronSource. Init completes on the main
 * thread; loads and shows answer there through the two demand-only listeners, keyed by placement
 * id. A load is filled unless the placement id contains "nofill" (error 509); a show reports
 * opened, rewarded (rewarded videos), then closed, and uses the ad up.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;
    private static volatile String appKey;
    private static final Set<String> readyInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> readyRewarded = Collections.synchronizedSet(new HashSet<String>());

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Ads are shown as soon as asked, so pausing changes nothing. */
    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    /** The stand-in serves the same ads with or without consent, so it is not kept. */
    public static void setConsent(boolean given) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    /** Only reported to the vendor by the real SDK; nothing here reads it. */
    public static void setMediationType(String type) {
    }

    /**
     * Any key completes init and the ad units asked for are ignored, so both formats load after
     * any init; the real SDK checks the key.
     */
    public static void initISDemandOnly(Context context, final String key, AD_UNIT... adUnits) {
        post(new Runnable() {
            @Override
            public void run() {
                appKey = key;
            }
        });
    }

    /**
     * Null until init has completed, then a new token for each call.
     */
    public static String getISDemandOnlyBiddingData() {
        return appKey == null ? null : appKey + ":" + UUID.randomUUID();
    }

    private static IronSourceError loadError(String placementId) {
        if (appKey == null) return new IronSourceError(508, "Load failed - init not completed");
        if (placementId.contains("nofill")) return new IronSourceError(509, "No ads to show");
        return null;
    }

    public static void loadISDemandOnlyInterstitial(final String placementId) {
        post(new Runnable() {
            @Override
            public void run() {
                IronSourceError error = loadError(placementId);
                if (error != null) {
                    interstitialListener.onInterstitialAdLoadFailed(placementId, error);
                    return;
                }
                readyInterstitials.add(placementId);
                interstitialListener.onInterstitialAdReady(placementId);
            }
        });
    }

    /**
     * The markup is ignored: the load is the same as a plain one for the placement, where the real
     * SDK loads the bid's ad.
     */
    public static void loadISDemandOnlyInterstitialWithAdm(String placementId, String adm) {
        loadISDemandOnlyInterstitial(placementId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String placementId) {
        return readyInterstitials.contains(placementId);
    }

    public static void showISDemandOnlyInterstitial(final String placementId) {
        final boolean ready = readyInterstitials.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    interstitialListener.onInterstitialAdShowFailed(placementId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                // No screen is shown, where the real SDK shows the ad; opened and closed come on
                // one main-loop turn.
                interstitialListener.onInterstitialAdOpened(placementId);
                interstitialListener.onInterstitialAdClosed(placementId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(final String placementId) {
        post(new Runnable() {
            @Override
            public void run() {
                IronSourceError error = loadError(placementId);
                if (error != null) {
                    rewardedListener.onRewardedVideoAdLoadFailed(placementId, error);
                    return;
                }
                readyRewarded.add(placementId);
                rewardedListener.onRewardedVideoAdLoadSuccess(placementId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideoWithAdm(String placementId, String adm) {
        loadISDemandOnlyRewardedVideo(placementId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String placementId) {
        return readyRewarded.contains(placementId);
    }

    public static void showISDemandOnlyRewardedVideo(final String placementId) {
        final boolean ready = readyRewarded.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    rewardedListener.onRewardedVideoAdShowFailed(placementId, new IronSourceError(509, "No ads to show"));
                    return;
                }
                // The reward always comes before close and nothing is shown, where the real SDK
                // plays the video.
                rewardedListener.onRewardedVideoAdOpened(placementId);
                rewardedListener.onRewardedVideoAdRewarded(placementId);
                rewardedListener.onRewardedVideoAdClosed(placementId);
            }
        });
    }
}
