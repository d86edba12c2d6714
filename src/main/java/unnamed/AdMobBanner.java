/*
 * Loads and shows AdMob banner views for one line item, holding loaded views in a cache that every
 * instance shares, keyed by placement. fetch posts a load to the main handler. A cached view
 * counts as ready at once; otherwise a new AdView loads, and onAdLoaded stores it in the cache.
 * show later takes the view out of the cache on the main handler and hands it to the container,
 * which reports the shown size and clicks to the banner callback. fetch must run before show,
 * because the load callbacks use the listener that fetch stores.
 */
package unnamed;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

final class AdMobBanner extends AdListener implements BannerAdapter, AdViewContainer.AdShowListener {
    static final BannerAdapter.AdapterFactory FACTORY = new BannerAdapter.AdapterFactory() {
        @Override
        public BannerAdapter create(LineItem lineItem, AdDependencies dependencies) { return new AdMobBanner(lineItem, dependencies); }
    };
    /**
     * Static, so a banner loaded by one adapter can be shown by another adapter for the same
     * placement; swapAd hands back any view it replaced.
     */
    private static final AdStorage<AdView> adCache = new AdStorage<AdView>();


    private final AdDependencies context;
    private final LineItem placement;
    private AdView adView;
    private ItemListener adapterListener;
    private BannerAdapter.AdapterCallback bannerCallback;


    private AdMobBanner(LineItem placement, AdDependencies dependencies) {
        this.context = dependencies;
        this.placement = placement;
    }

    @Override
    public void fetch(ItemListener adapterListener) {
        this.adapterListener = adapterListener;
        context.mainHandler.post(loadRunnable);
    }

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // A cached view means an earlier load already succeeded, so no request is made and
            // adView keeps its current value.
            if (adCache.hasAd(placement)) {
                adapterListener.itemReady();
                return;
            }
            adView = new AdView(context.contextReference.getAppContext());
            adView.setAdListener(AdMobBanner.this);
            adView.setAdUnitId(placement.getPlacementId());
            adView.setAdSize(AdSize.BANNER);
            AdRequest.Builder builder = new AdRequest.Builder();
            AdMobUtils.applyRequestOptions(builder, context);
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        }
    };

    @Override
    public void show(AdViewContainer bannerView, BannerAdapter.AdapterCallback bannerCallback) {
        this.bannerCallback = bannerCallback;
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adView = adCache.dequeueAd(placement);
                if (adView == null) {
                    AdMobBanner.this.bannerCallback.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdMob has no ready banner");
                } else {
                    // The view may have been loaded by another instance, so this instance takes
                    // over its callbacks before it is shown.
                    adView.setAdListener(AdMobBanner.this);
                    bannerView.showAd(adView, AdViewContainer.BannerSize.BannerDefault, AdMobBanner.this);
                }
            }
        });
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
            adapterListener.itemNoFill();
        } else {
            adapterListener.itemFailed(AdMobUtils.mapErrorCode(loadAdError.getCode()), "AdMob errorCode " + loadAdError.getCode());
        }
    }

    @Override
    public void onAdLoaded() {
        AdView oldValue = adCache.swapAd(placement, adView);
        // The replaced view can no longer be reached through the cache, so it is destroyed here.
        if (oldValue != null) oldValue.destroy();
        adapterListener.itemReady();
    }

    @Override
    public void onAdClicked() {
        bannerCallback.bannerClicked();
    }

    //AdViewContainer.AdShowListener
    @Override
    public void onShown(View adView) {
        bannerCallback.bannerShown(adView.getWidth(), adView.getHeight());
    }

    @Override
    public void destroy() {
        // A view still in the cache is left for the adapter that shows it.
        if (adView != null && adCache.tryGetAd(placement) != adView) adView.destroy();
    }
}
