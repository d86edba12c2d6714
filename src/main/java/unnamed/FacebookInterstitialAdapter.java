/*
 * Loads and shows Facebook interstitials for one line item, reporting load outcomes to an
 * ItemListener and show events to an InterstitialCallback. fetch and show post their work to the
 * main handler. The inner wrapper receives the SDK callbacks and its expiry timer's timeout, and
 * forwards them to whichever adapter currently owns it. Non-RTB ads are kept in a static
 * per-line-item cache, so an ad loaded by one adapter can be handed to a later one, which
 * re-points the wrapper's listener at itself. Show errors and teardown after a display wait until
 * the app is in the foreground.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.UiThread;

import by.pellevan.med.AdType;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;

import unnamed.FacebookAdListeners.FacebookInterstitialListener;

final class FacebookInterstitialAdapter implements InterstitialNetworkAdapter, FacebookInterstitialListener {
    static InterstitialAdapterFactory factory = FacebookInterstitialAdapter::new;

    /**
     * Wraps one SDK InterstitialAd and acts as its listener, passing each SDK callback to the
     * current listener; it is also prepended as a callback on its TimeoutNotifier, so a timeout
     * surfaces as onInterstitialExpired.
     */
    @UiThread
    static final class FacebookInterstitialAd implements TimeoutNotifier.TimeoutListener, InterstitialAdExtendedListener {
        private final InterstitialAd ad;
        private final TimeoutNotifier timeout;
        /**
         * Volatile and replaceable because a cached wrapper can outlive the adapter that created
         * it; setListener redirects callbacks to the adapter that takes the ad.
         */
        private volatile FacebookInterstitialListener listener;

        FacebookInterstitialAd(Context context, String placementId, TimeoutNotifier timeoutNotifier, FacebookInterstitialListener listener) {
            this.ad = new InterstitialAd(context, placementId);
            this.timeout = timeoutNotifier;
            this.listener = listener;
            this.timeout.prependCallback(this);
        }

        void setListener(FacebookInterstitialListener listener) {
            this.listener = listener;
        }

        void load() {
            final InterstitialAd.InterstitialAdLoadConfigBuilder builder = this.ad.buildLoadAdConfig().withAdListener(this);
            this.ad.loadAd(builder.build());
        }

        /**
         * Used for RTB line items: the load carries the line item's adm through withBid.
         */
        void loadWithBid(String adm) {
            final InterstitialAd.InterstitialAdLoadConfigBuilder builder = this.ad.buildLoadAdConfig().withAdListener(this).withBid(adm);
            this.ad.loadAd(builder.build());
        }

        /**
         * Ready only while the SDK reports a loaded ad that it has not invalidated.
         */
        boolean isReady() {
            return this.ad.isAdLoaded() && !this.ad.isAdInvalidated();
        }

        /**
         * The expiry timer is cancelled before showing, so a displayed ad is not reported as
         * expired.
         */
        void show() {
            this.timeout.cancel();
            this.ad.show();
        }

        void destroy() {
            this.timeout.cancel();
            this.ad.destroy();
        }

        /**
         * Feeds the show-failure message: loaded and invalidated gives "expired", loaded and valid
         * gives "unknown", and anything else gives "not_loaded".
         */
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
        // InterstitialAdExtendedListener
        //

        @Override
        public void onInterstitialActivityDestroyed() {
            this.listener.onInterstitialActivityDestroyed();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            this.listener.onInterstitialDisplayed(ad);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            this.listener.onInterstitialDismissed(ad);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Load and show failures both arrive here; cancelling the timer keeps a failed ad from
            // also being reported as expired.
            this.timeout.cancel();
            this.listener.onError(ad, adError);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Cancelling before starting restarts the expiry timer from this load, so a reload
            // does not keep an earlier countdown.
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
        public void onRewardedAdCompleted() {
            this.listener.onRewardedAdCompleted();
        }

        @Override
        public void onRewardedAdServerSucceeded() {
            this.listener.onRewardedAdServerSucceeded();
        }

        @Override
        public void onRewardedAdServerFailed() {
            this.listener.onRewardedAdServerFailed();
        }

        //
        // TimeoutListener
        //

        @Override
        public void onTimeout(LineItem placement, TimeoutNotifier notifier) {
            // The line item and notifier arguments are unused; the adapter turns this into
            // itemExpired followed by cleanup.
            this.listener.onInterstitialExpired();
        }
    }

    private final LineItem placement;
    private final AdDependencies environment;
    /**
     * Static, so one cache is shared by every interstitial adapter instance; only non-RTB ads are
     * stored, per line item.
     */
    private static final AdStorage<FacebookInterstitialAd> adCache = new AdStorage<>();
    /**
     * Guards notifyDismissed so interstitialDismissed goes out once, even when both dismissal and
     * activity destruction are reported.
     */
    private boolean dismissed = false;
    /**
     * Set by fetch on the calling thread and read from callbacks that run later, hence volatile.
     */
    private volatile ItemListener loadListener;
    /**
     * Null until show is called; onError uses that to tell a load failure from a show failure.
     */
    private InterstitialCallback showListener;
    private FacebookInterstitialAd ad;
    /**
     * The single action deferred by runWhenForeground while the app is in the background; a newer
     * deferral replaces it and cleanup drops it.
     */
    private volatile Runnable pendingRunnable = null;
    /**
     * Registered only while an action may be deferred; on resume it unregisters itself and posts a
     * task that schedules the pending action with a delay of 1000 ms.
     */
    private Lifecycle.LifecycleListener resumeListener = new Lifecycle.LifecycleListener() {
        @Override
        public void onResume(Activity activity) {
            environment.lifecycle.removeListener(this);
            environment.mainHandler.post(new Runnable() {
                @Override
                @UiThread
                public void run() {
                    if (pendingRunnable != null) {
                        // The same Runnable object is scheduled, so cleanup or a later
                        // runWhenForeground can cancel it with removeCallbacks.
                        environment.mainHandler.postDelayed(pendingRunnable, 1000);
                    }
                }
            });
        }

        @Override
        public void onPause(Activity activity) {
            // empty
        }
    };

    private FacebookInterstitialAdapter(LineItem placement, AdDependencies environment) {
        this.placement = placement;
        this.environment = environment;
    }

    //
    // InterstitialNetworkAdapter implementation
    //

    @Override
    public void fetch(ItemListener listener) {
        // Stored before posting so that load callbacks, which arrive later, can report to it.
        this.loadListener = listener;

        String placementId = this.placement.getPlacementId();
        final String adPlacement;
        // In test mode the debug prefix is prepended to the placement id, so prefix P and id 123
        // give P123; this applies to RTB line items too.
        if (DebugOverrides.isNetworkInTestMode(AdNetwork.Facebook)) {
            adPlacement = DebugOverrides.getFacebookPlacementPrefix(AdType.Interstitial) + placementId;
        } else {
            adPlacement = placementId;
        }
        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // RTB ads are never cached: each fetch builds a fresh wrapper and loads it with
                // the line item's adm.
                if (FacebookInterstitialAdapter.this.placement.isRtbLineItem()) {
                    FacebookInterstitialAdapter.this.ad = createAd(adPlacement);
                    FacebookInterstitialAdapter.this.ad.loadWithBid(FacebookInterstitialAdapter.this.placement.getAdm());
                } else {
                    // A cached ad for this line item, loaded earlier by this or another adapter,
                    // is reused without a new load, and itemReady is sent without waiting for an
                    // SDK callback.
                    FacebookInterstitialAdapter.this.ad = FacebookInterstitialAdapter.adCache.tryGetAd(FacebookInterstitialAdapter.this.placement);
                    if (null != FacebookInterstitialAdapter.this.ad) {
                        // Re-points the wrapper's callbacks at this adapter so its later show
                        // events reach this adapter's listeners.
                        FacebookInterstitialAdapter.this.ad.setListener(FacebookInterstitialAdapter.this);
                        FacebookInterstitialAdapter.this.loadListener.itemReady();
                    } else {
                        // Cache miss: a new wrapper is loaded, and onAdLoaded later puts it in the
                        // cache.
                        FacebookInterstitialAdapter.this.ad = createAd(adPlacement);
                        FacebookInterstitialAdapter.this.ad.load();
                    }
                }
            }
        });
    }

    /**
     * Each wrapper gets its own TimeoutNotifier built with FacebookPlugin.expiryMillis, and this
     * adapter as its listener.
     */
    private FacebookInterstitialAd createAd(String adPlacement) {
        return new FacebookInterstitialAd(
                this.environment.contextReference.getAppContext(),
                adPlacement,
                new TimeoutNotifier(this.placement, this.environment, FacebookPlugin.expiryMillis),
                this);
    }

    @Override
    public void show(InterstitialCallback listener) {
        // Set before posting; from then on onError treats SDK errors as show failures.
        this.showListener = listener;
        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!FacebookInterstitialAdapter.this.placement.isRtbLineItem()) {
                    // Non-RTB shows take the ad from the cache's dequeueAd, replacing whatever
                    // fetch had assigned.
                    FacebookInterstitialAdapter.this.ad = FacebookInterstitialAdapter.adCache.dequeueAd(FacebookInterstitialAdapter.this.placement);
                }

                // A missing or invalidated ad fails the show at once with PLUGIN_CANT_SHOW_AD;
                // with no ad the message reads "Facebook interstitial adapter is in null state
                // for" plus the line item.
                if (FacebookInterstitialAdapter.this.ad != null && FacebookInterstitialAdapter.this.ad.isReady()) {
                    FacebookInterstitialAdapter.this.ad.setListener(FacebookInterstitialAdapter.this);
                    // interstitialShowRequested is sent before ad.show, which also cancels the
                    // expiry timer.
                    FacebookInterstitialAdapter.this.showListener.interstitialShowRequested();
                    FacebookInterstitialAdapter.this.ad.show();
                } else {
                    FacebookInterstitialAdapter.this.showListener.interstitialShowFailed(
                            ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            String.format("Facebook interstitial adapter is in %s state for %s", describeState(), FacebookInterstitialAdapter.this.placement.toString()));
                }
            }
        });
    }

    //
    // Internal
    //

    private void handleShowError(AdError adError) {
        // Converts the SDK error with FacebookPlugin.toErrorCode and describeError, then tears the
        // ad down.
        this.showListener.interstitialShowFailed(FacebookPlugin.toErrorCode(adError), FacebookPlugin.describeError(adError));
        this.cleanup();
    }

    @UiThread
    private void cleanup() {
        // Any deferred action is dropped first so it cannot run against the destroyed ad. this.ad
        // is null when an earlier cleanup ran, as after both dismissal and activity destruction.
        if(this.pendingRunnable != null) {
            this.environment.mainHandler.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
        }
        // destroy cancels the wrapper's timer as well as destroying the SDK ad; nulling the field
        // makes describeState report "null" afterwards.
        if (this.ad != null) this.ad.destroy();
        this.ad = null;
    }

    @UiThread
    private void postError(final AdError adError) {
        // Show-time SDK errors are reported only once the app is in the foreground.
        runWhenForeground(new Runnable() {
            @Override
            public void run() {
                handleShowError(adError);
            }
        });
    }

    @UiThread
    private void postCleanup() {
        runWhenForeground(new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });
    }

    /**
     * Runs the action right away if the app is in the foreground,
     * otherwise keeps it until the next resume.
     */
    @UiThread
    private void runWhenForeground(Runnable runnable) {
        // Drops any earlier deferred action first, so at most one action is pending.
        if(this.pendingRunnable != null) {
            this.environment.mainHandler.removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
        }
        // The resume listener is added first; if the app is already in the foreground it is
        // removed again and the action runs now, otherwise it stays registered to replay the
        // stored action on resume.
        this.environment.lifecycle.addListener(this.resumeListener);
        if(this.environment.lifecycle.isInForeground()) {
            this.environment.lifecycle.removeListener(this.resumeListener);
            runnable.run();
        } else {
            this.pendingRunnable = runnable;
        }
    }

    @UiThread
    private String describeState() {
        if(ad == null) {
            return "null";
        }
        return this.ad.describeState();
    }

    //
    // FacebookInterstitialListener implementation
    //

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        this.environment.log.logEvent(this.placement, "FacebookInterstitial.onInterstitialDisplayed");
        this.showListener.interstitialShowStarted();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        this.environment.log.logEvent(this.placement, "FacebookInterstitial.onInterstitialDismissed");
        // The dismissal callback goes out immediately, while the ad teardown may wait for the
        // foreground.
        this.notifyDismissed();
        this.postCleanup();
    }

    @Override
    public void onInterstitialActivityDestroyed() {
        this.environment.log.logEvent(this.placement, "FacebookInterstitial.onInterstitialActivityDestroyed");
        this.notifyDismissed();
        this.postCleanup();
    }

    private void notifyDismissed() {
        if(this.dismissed) {
            return;
        }
        this.dismissed = true;
        this.showListener.interstitialDismissed();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // showListener is null until show, so errors before that are load failures and later ones
        // are show failures.
        if (this.showListener == null) {
            this.handleLoadError(adError);
        } else {
            this.postError(adError);
        }
    }

    private void handleLoadError(AdError adError) {
        // Both no-fill and load-too-frequently count as no fill (see
        // FacebookPlugin.isNoFillError); any other code goes out as itemFailed.
        if(FacebookPlugin.isNoFillError(adError)) {
            this.loadListener.itemNoFill();
        } else {
            this.loadListener.itemFailed(FacebookPlugin.toErrorCode(adError), FacebookPlugin.describeError(adError));
        }
        this.cleanup();
    }

    @Override
    public void onInterstitialExpired() {
        // The expired ad is dequeued from the shared cache before itemExpired is reported.
        this.adCache.dequeueAd(this.placement);
        this.loadListener.itemExpired();
        // Cleanup runs as a posted task on the main handler, where fetch and show also change the
        // ad field.
        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        });
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if(!this.placement.isRtbLineItem()) {
            // With no current ad the load is neither cached nor reported.
            if (this.ad == null) {
                return;
            }
            // swapAd stores the new ad for the line item and returns the previous one, which is
            // destroyed so its SDK ad and timer are released.
            final FacebookInterstitialAd prev = this.adCache.swapAd(this.placement, this.ad);
            if (prev != null) {
                prev.destroy();
            }
        }
        this.loadListener.itemReady();
    }

    @Override
    public void onAdClicked(Ad ad) {
        this.showListener.interstitialClicked();
    }

    /**
     * Impressions and the extended listener's rewarded callbacks are not passed on to the show
     * callback.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        // no-op
    }

    @Override
    public void onRewardedAdCompleted() {
        // no-op
    }

    @Override
    public void onRewardedAdServerSucceeded() {
        // no-op
    }

    @Override
    public void onRewardedAdServerFailed() {
        // no-op
    }
}
