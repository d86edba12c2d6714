/*
 * Shows AppLovin rewarded video through the RewardedNetwork interface. fetch reports no fill for a
 * zone marked failed or a disabled SDK; otherwise it preloads the incentivized interstitial that
 * AppLovinHelper shares per zone, so readiness lives in that shared object rather than in a cache.
 * show posts a task that shows the ad with this object as playback, display and click listener.
 * Those events drive the show callback and decide whether a hide or an unfinished playback soon
 * after show counts as an early close, which is reported and excludes the zone from later fetches.
 */
package unnamed;

import android.os.SystemClock;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Locale;

final class AppLovinRewarded implements RewardedNetwork, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdLoadListener {

    static RewardedNetwork.Factory factory = new RewardedNetwork.Factory() {
        @Override
        public RewardedNetwork create(LineItem lineItem, AdDependencies context) {
            return new AppLovinRewarded(lineItem, context);
        }
    };

    private final LineItem placement;
    private final AdDependencies context;

    private AppLovinRewarded(LineItem placement, AdDependencies context) {
        this.placement = placement;
        this.context = context;
    }

    private volatile AppLovinIncentivizedInterstitial incentivizedAd;
    private volatile ItemListener fetchCallback;
    private volatile RewardedCallback showCallback;

    /**
     * showStarted is set by the first adDisplayed or videoPlaybackBegan and limits
     * rewardedShowStarted to one call. closeReported limits the
     * early-close failure to a single report.
     */
    private boolean showStarted = false;
    /**
     * Set once playback ends without an early close, so a later adHidden is not mistaken for one.
     */
    private boolean videoEnded = false;
    private boolean closeReported = false;
    private long shownAtMillis = 0;

    @Override
    public void fetch(ItemListener onFetchCallback) {
        fetchCallback = onFetchCallback;

        if (AppLovinHelper.isZoneFailed(placement.getPlacementId()) || AppLovinHelper.isSdkDisabled()) {
            fetchCallback.itemNoFill();
        } else {
            // Kept in a field because showTask checks readiness on this same shared object.
            incentivizedAd = AppLovinHelper.getIncentivizedAd(placement.getPlacementId());
            incentivizedAd.preload(this);
        }
    }

    @Override
    public void show(RewardedCallback onShowCallback) {
        showCallback = onShowCallback;
        context.mainHandler.post(showTask);
    }

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            // A null field means fetch never reached the preload, for example because the zone was
            // excluded.
            if (incentivizedAd != null && incentivizedAd.isAdReadyToDisplay()) {
                showCallback.rewardedShowRequested();
                try {
                    shownAtMillis = SystemClock.uptimeMillis();
                    // The second argument is passed as null; this object serves as the other three
                    // listeners.
                    incentivizedAd.show(context.contextReference.getAppContext(), null, AppLovinRewarded.this, AppLovinRewarded.this, AppLovinRewarded.this);
                } catch (Exception e) {
                    context.log.logException(placement, e, "AppLovinRewarded._showOp");
                    showCallback.rewardedShowFailed(ErrorCodes.UNKNOWN, e.toString());
                }
            } else {
                showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("AppLovin %s is not ready", placement.toString()));
            }
        }
    };

    @Override
    public void adReceived(AppLovinAd ad) {
        // Nothing is cached here; the ad stays inside the shared incentivized interstitial.
        fetchCallback.itemReady();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (AppLovinHelper.isNoFillError(errorCode)) {
            fetchCallback.itemNoFill();
        } else {
            fetchCallback.itemFailed(AppLovinHelper.toNetworkErrorCode(errorCode), "AppLovin error code " + errorCode);
        }
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        showCallback.rewardedClicked();
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        context.log.logEvent(placement, "AppLovinRewarded.adDisplayed");
        markStarted();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        context.log.logEvent(placement, "AppLovinRewarded.adHidden");

        if (isClosedTooQuickly()) {
            // Hidden right after show() without adDisplayed: report a show failure
            reportEarlyClose();
        } else {
            showCallback.rewardedDismissed();
        }
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        context.log.logEvent(placement, "AppLovinRewarded.videoPlaybackBegan");
        markStarted();
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        context.log.logEvent(placement, "AppLovinRewarded.videoPlaybackEnded");
        // Example: playback ends unfinished 200 ms after show with no display, so an early close
        // is reported; an adHidden at 250 ms is still too quick, but reportEarlyClose skips it, so
        // exactly one failure and no dismissal reach the callback.
        if (!fullyWatched && isClosedTooQuickly()) {
            // Playback ended right after show() without adDisplayed: report a show failure
            reportEarlyClose();
        } else {
            videoEnded = true;
            // The reward is granted only for a fully watched video; percentViewed is not
            // consulted.
            if (fullyWatched) {
                showCallback.rewardedGot();
            }
        }
    }

    private void markStarted() {
        if (showStarted) {
            return;
        }
        showStarted = true;
        showCallback.rewardedShowStarted();
    }

    private boolean isClosedTooQuickly() {
        // Unlike the interstitial check, a finished playback also rules out an early close.
        return !showStarted && !videoEnded && SystemClock.uptimeMillis() - shownAtMillis < AppLovinHelper.hiddenThresholdMs;
    }

    private void reportEarlyClose() {
        if (closeReported) {
            return;
        }

        closeReported = true;

        String error = String.format(Locale.ENGLISH,
                "AppLovin rewarded called adHidden without calling adDisplayed in %d ms. This is an error. %s",
                SystemClock.uptimeMillis() - shownAtMillis, placement.toString());
        context.log.logEvent(placement, error);
        showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, error);
        // Later fetches for this zone return no fill.
        AppLovinHelper.markZoneFailed(placement.getPlacementId());
    }
}
