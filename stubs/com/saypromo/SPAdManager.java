/*
 * Stand-in for the SayPromo SDK: SPAdManager. It keeps one interstitial and one rewarded delegate
 * (the last requester of each), answers requests on the main thread (filled unless the placement id
 * contains "nofill", then a NO_FILL error) and reports each filled ad's download time through
 * unnamed.AdDownloadReporter. A show reports start, then finish COMPLETED, and uses the ad up.
 */
package com.saypromo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import unnamed.AdDownloadReporter;

public final class SPAdManager {

    public enum SayPromoAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INIT_SANITY_CHECK_FAIL, AD_BLOCKER_DETECTED, DEVICE_ID_ERROR,
        INVALID_ARGUMENT, SHOW_ERROR, VIDEO_PLAYER_ERROR, NO_FILL
    }

    /** The stand-in reports no state changes; the delegate's type names this. */
    public enum PlacementState { NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private static volatile SayPromoAdsListener interstitialDelegate;
    private static volatile SayPromoAdsListener rewardedDelegate;
    /** Placement id of the loaded ad of each format, null when none is loaded. */
    private static volatile String readyInterstitial;
    private static volatile String readyRewarded;

    public static String getSDKVersion() {
        return "2.1.0";
    }

    public static void loadInterstitial(Activity activity, String appId, String placementId, String adm, SayPromoAdsListener listener) {
        interstitialDelegate = listener;
        request(placementId, false, "InterstitialWeb.html");
    }

    public static void requestInterstitialWithCustomEventInfo(Activity activity, String appId, String placementId, SayPromoAdsListener listener) {
        interstitialDelegate = listener;
        request(placementId, false, "InterstitialVideo");
    }

    public static void requestRewardedVideoWithCustomEventInfo(Activity activity, String appId, String placementId, SayPromoAdsListener listener) {
        rewardedDelegate = listener;
        request(placementId, true, "RewardedVideo");
    }

    /**
     * The download tag names the format and the creative: a bid's markup is HTML, the others video.
     */
    private static void request(final String placementId, final boolean rewarded, final String downloadTag) {
        final long started = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SayPromoAdsListener delegate = rewarded ? rewardedDelegate : interstitialDelegate;
                if (placementId.contains("nofill")) {
                    if (delegate != null)
                        delegate.onSayPromoAdsError(SayPromoAdsError.NO_FILL, "No fill for placement " + placementId);
                    return;
                }
                AdDownloadReporter.DownloadEvent(downloadTag, true, SystemClock.elapsedRealtime() - started, null);
                if (rewarded)
                    readyRewarded = placementId;
                else
                    readyInterstitial = placementId;
                if (delegate != null)
                    delegate.onSayPromoAdsReady(placementId);
            }
        });
    }

    public static boolean isInterstitialReady(String placementId) {
        return placementId.equals(readyInterstitial);
    }

    public static boolean isRewardedReady(String placementId) {
        return placementId.equals(readyRewarded);
    }

    public static void showInterstitialWithCustomEventInfo(Activity activity) {
        String placementId = readyInterstitial;
        readyInterstitial = null;
        show(placementId, false);
    }

    public static void showRewardedVideoWithCustomEventInfo(Activity activity, String placementId) {
        if (!placementId.equals(readyRewarded))
            placementId = null;
        readyRewarded = null;
        show(placementId, true);
    }

    private static void show(final String placementId, final boolean rewarded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SayPromoAdsListener delegate = rewarded ? rewardedDelegate : interstitialDelegate;
                if (delegate == null)
                    return;
                if (placementId == null) {
                    delegate.onSayPromoAdsError(SayPromoAdsError.SHOW_ERROR, "No ad loaded");
                    return;
                }
                delegate.onSayPromoAdsStart(placementId);
                delegate.onSayPromoAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    public static void clearInterstitialDelegate() {
        interstitialDelegate = null;
    }

    public static void clearRewardedDelegate() {
        rewardedDelegate = null;
    }
}
