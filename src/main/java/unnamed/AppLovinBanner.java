/*
 * Shows AppLovin banners through the BannerAdapter interface. fetch runs on the calling thread: it
 * reports no fill when the SDK is disabled, reports ready when the static cache already holds a
 * banner, or asks the ad service for one, and adReceived stores the result in that cache. show
 * posts to the main handler, takes the cached ad, renders it in a new AppLovinAdView and hands the
 * view to the container, which reports back through onShown. The sdk captured by fetch is used to
 * build the view, so show relies on an earlier fetch on the same instance.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.UiThread;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

final class AppLovinBanner implements BannerAdapter, AppLovinAdViewEventListener, AppLovinAdClickListener, AppLovinAdLoadListener, AdViewContainer.AdShowListener {

    public static AdapterFactory factory = new AdapterFactory() {
        @Override
        public BannerAdapter create(LineItem lineItem, AdDependencies context) {
            return new AppLovinBanner(lineItem, context);
        }
    };

    /**
     * Shared by all instances and keyed by placement, so fetch and show may run on different
     * instances.
     */
    private static final AdStorage<AppLovinAd> adCache = new AdStorage<>();

    private final LineItem placement;
    private AppLovinAdView adView = null;
    private volatile AdapterCallback showCallback;
    private volatile ItemListener fetchCallback;
    private final AdDependencies context;

    /**
     * Captured in fetch; createAdView passes it to the view constructor.
     */
    private volatile AppLovinSdk sdk;

    private AppLovinBanner(LineItem placement, AdDependencies context) {
        this.placement = placement;
        this.context = context;
    }

    @Override
    public void fetch(ItemListener callback) {
        fetchCallback = callback;

        this.sdk = AppLovinHelper.getSdk();
        if (AppLovinHelper.isSdkDisabled()) {
            fetchCallback.itemNoFill();
            return;
        }

        if (adCache.hasAd(placement)) {
            fetchCallback.itemReady();
        } else if (TextUtils.isEmpty(placement.getPlacementId())) {
            sdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, this);
        } else {
            sdk.getAdService().loadNextAdForZoneId(placement.getPlacementId(), this);
        }

    }

    @Override
    public void show(AdViewContainer v, AdapterCallback callback) {
        showCallback = callback;

        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread because the view is created and rendered here; a missing
                // ad falls through to the failure report below.
                AppLovinAd ad = adCache.dequeueAd(placement);
                if (null != ad) {
                    createAdView();
                    if (null != adView) {
                        adView.renderAd(ad);
                        v.showAd(adView, AdViewContainer.BannerSize.BannerDefault, AppLovinBanner.this);
                        return;
                    }
                }
                callback.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AppLovin AppLovinAdView is not created");
            }
        });
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        adCache.swapAd(placement, ad);
        fetchCallback.itemReady();
    }

    @UiThread
    private void createAdView() {
        AppLovinAdView view = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, context.contextReference.getActivity());
        view.setAdClickListener(this);
        view.setAdViewEventListener(this);
        adView = view;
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
        showCallback.bannerClicked();
    }

    /**
     * Leaving the app and full-screen transitions are not forwarded; only clicks, display failures
     * and the container's shown event reach the callback.
     */
    @Override
    public void adLeftApplication(AppLovinAd ad, AppLovinAdView adView) {
    }

    @Override
    public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
    }

    @Override
    public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
    }

    @Override
    public void adFailedToDisplay(AppLovinAd ad, AppLovinAdView adView, AppLovinAdViewDisplayErrorCode code) {
        showCallback.bannerShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "AppLovinAdViewDisplayErrorCode " + code.toString());
    }

    @Override
    public void onShown(View view) {
        // Reports the view's measured size once the container has shown it.
        showCallback.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void destroy() {
        // adView is null until show has created the view.
        if (adView != null) adView.destroy();
    }
}
