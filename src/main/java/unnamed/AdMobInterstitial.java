/*
 * Loads and shows AdMob interstitials for one line item, keeping loaded ads in a cache that every
 * instance shares, keyed by placement. fetch and show both post their work to the main handler.
 * fetch reports ready at once for a cached ad, or else loads a new one that onAdLoaded stores in
 * the cache. show takes the ad out of the cache and displays it, and the opened, closed and
 * clicked callbacks are forwarded to the interstitial callback that show stored.
 */
package unnamed;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

final class AdMobInterstitial extends AdListener implements InterstitialNetworkAdapter {
    static final InterstitialNetworkAdapter.InterstitialAdapterFactory FACTORY = new InterstitialNetworkAdapter.InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(
                LineItem lineItem, AdDependencies dependencies) {
            return new AdMobInterstitial(lineItem, dependencies);
        }
    };

    /**
     * Shared by all instances, so an ad fetched by one adapter can be shown by any other adapter
     * for the same placement.
     */
    private static final AdStorage<InterstitialAd> adCache = new AdStorage<InterstitialAd>();


    private final AdDependencies context;
    private final LineItem placement;

    private ItemListener adapterListener;
    private InterstitialNetworkAdapter.InterstitialCallback interstitialListener;
    private InterstitialAd interstitialAd;

    private AdMobInterstitial(LineItem lineItem, AdDependencies dependencies) {
        context = dependencies;
        placement = lineItem;
    }

    @Override
    public void fetch(ItemListener adapterListener) {
        this.adapterListener = adapterListener;
        context.mainHandler.post(loadRunnable);
    }

    @Override
    public void show(InterstitialNetworkAdapter.InterstitialCallback interstitialListener) {
        this.interstitialListener = interstitialListener;
        context.mainHandler.post(showRunnable);
    }

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // An exception while building or starting the request is logged and reported as an
            // internal failure, so fetch still ends in a listener call.
            try {
                if (adCache.hasAd(placement)) {
                    adapterListener.itemReady();
                    return;
                }
                interstitialAd = new InterstitialAd(context.contextReference.getAppContext());
                interstitialAd.setAdListener(AdMobInterstitial.this);
                interstitialAd.setAdUnitId(placement.getPlacementId());
                AdRequest.Builder builder = new AdRequest.Builder();
                AdMobUtils.applyRequestOptions(builder, context);
                AdRequest adRequest = builder.build();
                interstitialAd.loadAd(adRequest);
            } catch (Exception e) {
                AdMobInterstitial.this.context.log.logException(placement, e, "AdMobInterstitial._fetchOp");
                adapterListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
            }
        }
    };

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            interstitialAd = adCache.dequeueAd(placement);
            // A dequeued ad that reports it is not loaded fails the show the same way as an empty
            // cache.
            if (interstitialAd == null || !interstitialAd.isLoaded()) {
                interstitialListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("AdMob ad %s is not ready yet", placement.toString()));
            } else {
                // The listener moves to this instance because another instance may have loaded the
                // ad; show requested is sent before show(), so the request is reported before the
                // ad is displayed.
                interstitialAd.setAdListener(AdMobInterstitial.this);
                interstitialListener.interstitialShowRequested();
                interstitialAd.show();
            }
        }
    };

    @Override
    public void onAdLoaded() {
        // Unlike the banner, the ad that swapAd replaces is not destroyed; it is only dropped from
        // the cache.
        adCache.swapAd(placement, interstitialAd);
        adapterListener.itemReady();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
            adapterListener.itemNoFill();
        } else {
            adapterListener.itemFailed(AdMobUtils.mapErrorCode(adError.getCode()), "AdMob errorCode " + adError.getCode());
        }
    }

    @Override
    public void onAdOpened() {
        context.log.logEvent(placement, "AdMobInterstitial.onAdOpened");
        interstitialListener.interstitialShowStarted();
    }

    @Override
    public void onAdClosed() {
        context.log.logEvent(placement, "AdMobInterstitial.onAdClosed");
        interstitialListener.interstitialDismissed();
    }

    @Override
    public void onAdClicked() {
        interstitialListener.interstitialClicked();
    }
}
