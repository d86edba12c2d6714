/*
 * Loads and shows Facebook rewarded videos for one line item, reporting load outcomes to an
 * ItemListener and show events, including the reward, to a RewardedCallback. It follows the
 * interstitial adapter's scheme: work posted to the main handler, a static per-line-item cache for
 * non-RTB ads, and a wrapper whose listener follows the adapter that takes the ad. Here the
 * wrapper destroys its own SDK ad after a close, an error or activity destruction, and the adapter
 * only drops its reference. Show errors are reported at once rather than deferred.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.UiThread;

import by.pellevan.med.AdType;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;

import unnamed.FacebookAdListeners.FacebookRewardedListener;

final class FacebookRewardedAdapter implements RewardedNetwork, FacebookRewardedListener {
    static final RewardedNetwork.Factory factory = FacebookRewardedAdapter::new;

    /**
     * Wraps one RewardedVideoAd as its listener, forwarding callbacks to the current listener and
     * reporting its TimeoutNotifier's timeout as onRewardedExpired.
     */
    static final class FacebookRewardedAd implements TimeoutNotifier.TimeoutListener, RewardedVideoAdExtendedListener {
        private final RewardedVideoAd ad;
        private final TimeoutNotifier timeout;
        /**
         * Swapped by setListener when a cached ad is taken by another adapter, since the wrapper
         * was created with its loading adapter as listener.
         */
        private volatile FacebookRewardedListener listener;

        FacebookRewardedAd(Context context, String placementId, TimeoutNotifier timeoutNotifier, FacebookRewardedListener listener) {
            this.ad = new RewardedVideoAd(context, placementId);
            this.timeout = timeoutNotifier;
            this.listener = listener;
            this.timeout.prependCallback(this);
        }

        void load() {
            final RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder = this.ad.buildLoadAdConfig().withAdListener(this);
            this.ad.loadAd(builder.build());
        }

        void loadWithBid(String adm) {
            final RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder = this.ad.buildLoadAdConfig().withAdListener(this).withBid(adm);
            this.ad.loadAd(builder.build());
        }

        /**
         * Ready only while loaded and not invalidated by the SDK.
         */
        boolean isReady() {
            return this.ad.isAdLoaded() && !this.ad.isAdInvalidated();
        }

        void setListener(FacebookRewardedListener listener) {
            this.listener = listener;
        }
        
        void show() {
            // Cancelling the expiry timer first keeps a shown ad from being reported as expired.
            this.timeout.cancel();
            this.ad.show();
        }

        void destroy() {
            this.timeout.cancel();
            this.ad.destroy();
        }

        String describeState() {
            if (this.ad.isAdLoaded()) {
                if (this.ad.isAdInvalidated()) {
                    return "expired";
                }
                return "unknown";
            }
            return "not_loaded";
        }

        //
        // RewardedVideoAdExtendedListener
        //

        @Override
        public void onRewardedVideoActivityDestroyed() {
            // The listener is told first; then the wrapper cancels its timer and destroys the SDK
            // ad.
            this.listener.onRewardedVideoActivityDestroyed();
            this.destroy();
        }

        @Override
        public void onRewardedVideoCompleted() {
            this.listener.onRewardedVideoCompleted();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Cancelled first so a failed ad cannot later report expiry; after forwarding, the ad
            // is destroyed.
            this.timeout.cancel();
            this.listener.onError(ad, adError);
            this.destroy();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Restarts the expiry timer from this load.
            this.timeout.cancel();
            this.timeout.start();
            this.listener.onAdLoaded(ad);
        }

        @Override
        public void onAdClicked(Ad ad) {
            this.listener.onAdClicked(ad);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            this.listener.onLoggingImpression(ad);
        }

        @Override
        public void onRewardedVideoClosed() {
            this.listener.onRewardedVideoClosed();
            this.destroy();
        }

        //
        // TimeoutListener
        //

        @Override
        public void onTimeout(LineItem placement, TimeoutNotifier notifier) {
            this.listener.onRewardedExpired();
        }
    }

    private final LineItem placement;
    private final AdDependencies environment;
    /**
     * Static and shared by every rewarded adapter; it holds only non-RTB ads, per line item.
     */
    private static final AdStorage<FacebookRewardedAd> adCache = new AdStorage<>();
    /**
     * Makes rewardedDismissed go out once when both close and activity destruction are reported.
     */
    private boolean dismissed = false;
    private volatile ItemListener loadListener;
    /**
     * Null until show, which lets onError tell load failures from show failures.
     */
    private RewardedCallback showListener;
    private FacebookRewardedAd ad;

    private FacebookRewardedAdapter(LineItem placement, AdDependencies environment) {
        this.placement = placement;
        this.environment = environment;
    }

    //
    // RewardedNetwork implementation
    //

    @Override
    public void fetch(ItemListener listener) {
        this.loadListener = listener;

        String placementId = this.placement.getPlacementId();
        final String adPlacement;
        // The test-mode prefix is added only for non-RTB line items, so prefix P with id 123 gives
        // P123; RTB placements keep their id.
        if(DebugOverrides.isNetworkInTestMode(AdNetwork.Facebook) && !placement.isRtbLineItem()) {
            adPlacement = DebugOverrides.getFacebookPlacementPrefix(AdType.Rewarded) + placementId;
        } else {
            adPlacement = placementId;
        }

        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // RTB: a fresh wrapper per fetch, loaded with the line item's adm and never
                // cached.
                if (FacebookRewardedAdapter.this.placement.isRtbLineItem()) {
                    FacebookRewardedAdapter.this.ad = createAd(adPlacement);
                    FacebookRewardedAdapter.this.ad.loadWithBid(FacebookRewardedAdapter.this.placement.getAdm());
                } else {
                    // A cached ad is reused: its callbacks are redirected here and itemReady is
                    // sent without a new load.
                    FacebookRewardedAdapter.this.ad = FacebookRewardedAdapter.adCache.tryGetAd(FacebookRewardedAdapter.this.placement);
                    if (null != FacebookRewardedAdapter.this.ad) {
                        FacebookRewardedAdapter.this.ad.setListener(FacebookRewardedAdapter.this);
                        FacebookRewardedAdapter.this.loadListener.itemReady();
                    } else {
                        // Cache miss: onAdLoaded will store the newly loaded wrapper.
                        FacebookRewardedAdapter.this.ad = createAd(adPlacement);
                        FacebookRewardedAdapter.this.ad.load();
                    }
                }
            }
        });
    }

    /**
     * Each wrapper gets a TimeoutNotifier built with FacebookPlugin.expiryMillis, and this adapter
     * as its listener.
     */
    private FacebookRewardedAd createAd(String adPlacement) {
        return new FacebookRewardedAd(
                FacebookRewardedAdapter.this.environment.contextReference.getAppContext(),
                adPlacement,
                new TimeoutNotifier(FacebookRewardedAdapter.this.placement, FacebookRewardedAdapter.this.environment, FacebookPlugin.expiryMillis),
                FacebookRewardedAdapter.this);
    }

    @Override
    public void show(RewardedCallback listener) {
        this.showListener = listener;
        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!FacebookRewardedAdapter.this.placement.isRtbLineItem()) {
                    // Non-RTB: the ad to show comes from the cache's dequeueAd, replacing what
                    // fetch assigned.
                    FacebookRewardedAdapter.this.ad = FacebookRewardedAdapter.adCache.dequeueAd(FacebookRewardedAdapter.this.placement);
                }

                // A missing or invalidated ad fails with PLUGIN_CANT_SHOW_AD, with a state such as
                // "null" or "expired" in the message.
                if (FacebookRewardedAdapter.this.ad != null && FacebookRewardedAdapter.this.ad.isReady()) {
                    FacebookRewardedAdapter.this.ad.setListener(FacebookRewardedAdapter.this);
                    FacebookRewardedAdapter.this.showListener.rewardedShowRequested();
                    FacebookRewardedAdapter.this.ad.show();
                } else {
                    FacebookRewardedAdapter.this.showListener.rewardedShowFailed(
                            ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            String.format("Facebook rewarded adapter is in %s state for %s", describeState(), FacebookRewardedAdapter.this.placement.toString()));
                }
            }
        });
    }

    //
    // Internal
    //

    @UiThread
    private void clearAd() {
        // Only drops the reference; on close, error or activity destruction the wrapper destroys
        // the SDK ad itself.
        this.ad = null;
    }

    @UiThread
    private String describeState() {
        if(ad == null) {
            return "null";
        }
        return this.ad.describeState();
    }

    //
    // FacebookRewardedListener implementation
    //

    @Override
    public void onRewardedVideoActivityDestroyed() {
        this.environment.log.logEvent(this.placement, "FacebookRewarded.onRewardedVideoActivityDestroyed");
        this.clearAd();
        this.notifyDismissed();
    }

    @Override
    public void onRewardedVideoCompleted() {
        this.environment.log.logEvent(this.placement, "FacebookRewarded.onRewardedVideoCompleted");
        // Completion is what grants the reward, through rewardedGot.
        this.showListener.rewardedGot();
    }

    @Override
    public void onRewardedVideoClosed() {
        this.environment.log.logEvent(this.placement, "FacebookRewarded.onRewardedVideoClosed");
        this.clearAd();
        this.notifyDismissed();
    }

    private void notifyDismissed() {
        if(this.dismissed) {
            return;
        }
        this.dismissed = true;
        this.showListener.rewardedDismissed();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The reference is dropped first; the wrapper destroys the SDK ad itself after this
        // callback returns.
        this.clearAd();
        // Before show the showListener is null, so the error counts as a load failure; afterwards
        // it goes straight to rewardedShowFailed.
        if (this.showListener == null) {
            this.handleLoadError(adError);
        } else {
            this.handleShowError(adError);
        }
    }

    private void handleLoadError(AdError adError) {
        // No fill and load-too-frequently give itemNoFill; other codes give itemFailed with the
        // converted code.
        if(FacebookPlugin.isNoFillError(adError)) {
            this.loadListener.itemNoFill();
        } else {
            this.loadListener.itemFailed(FacebookPlugin.toErrorCode(adError), FacebookPlugin.describeError(adError));
        }
    }

    private void handleShowError(AdError adError) {
        this.showListener.rewardedShowFailed(FacebookPlugin.toErrorCode(adError), FacebookPlugin.describeError(adError));
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (!this.placement.isRtbLineItem()) {
            // With no current ad the load is neither cached nor reported.
            if (this.ad == null) {
                return;
            }
            // The previous cached ad for this line item, if any, is destroyed once replaced.
            final FacebookRewardedAd prev = this.adCache.swapAd(this.placement, this.ad);
            if (prev != null) {
                prev.destroy();
            }
        }
        this.loadListener.itemReady();
    }

    @Override
    public void onRewardedExpired() {
        // The expired ad is dequeued and itemExpired is reported now; destroying it and clearing
        // the reference is posted to the main handler.
        this.adCache.dequeueAd(this.placement);
        this.loadListener.itemExpired();
        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FacebookRewardedAdapter.this.ad.destroy();
                FacebookRewardedAdapter.this.clearAd();
            }
        });
    }

    @Override
    public void onAdClicked(Ad ad) {
        this.showListener.rewardedClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        this.environment.log.logEvent(this.placement, "FacebookRewarded.onLoggingImpression");
        // The impression callback, not a display callback, marks the show as started.
        this.showListener.rewardedShowStarted();
    }
}
