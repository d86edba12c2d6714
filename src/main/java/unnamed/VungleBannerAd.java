/*
 * Adapts a Vungle banner placement to the mediation banner interface. fetch checks the placement
 * and either reports it ready or loads it, with onAdLoad reporting the result. show then builds
 * the view on the main handler and hands it to the container, whose onShown call reports the size.
 * SDK errors go to the load or the show callback, depending on whether show has been called. A
 * static field shared by all instances keeps one shown banner alive: showing a new one destroys
 * the previous one first.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.vungle.warren.AdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

final class VungleBannerAd implements BannerAdapter, LoadAdCallback, PlayAdCallback, AdViewContainer.AdShowListener {
    final static AdapterFactory factory = new AdapterFactory() {
        @Override
        public BannerAdapter create(LineItem lineItem, AdDependencies environment) {
            return new VungleBannerAd(lineItem, environment);
        }
    };

    private boolean destroyed = false;
    private final LineItem placement;
    private final AdDependencies adEnvironment;

    private VungleBanner banner;

    /**
     * Set only in the posted show runnable, after a banner was obtained. destroy does not clear
     * it, but a second destroy on a destroyed instance returns at its first check.
     */
    private static VungleBannerAd currentBanner = null;

    private ItemListener loadCallback;
    private AdapterCallback showCallback;

    private VungleBannerAd(LineItem placement, AdDependencies adEnvironment) {
        this.placement = placement;
        this.adEnvironment = adEnvironment;
    }

    @Override
    public void fetch(ItemListener callback) {
        this.loadCallback = callback;
        // A placement the initialized SDK doesn't list fails as a configuration error without any
        // load. A banner that can already play is reported ready at once, without reloading.
        if (Vungle.getValidPlacements().contains(placement.getPlacementId())) {
            if (Banners.canPlayAd(placement.getPlacementId(), AdConfig.AdSize.BANNER)) {
                loadCallback.itemReady();
            } else {
                Banners.loadBanner(placement.getPlacementId(), AdConfig.AdSize.BANNER, this);
            }
        } else {
            loadCallback.itemFailed(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Vungle.getValidPlacements() does't contains " + placement);
        }
    }

    @Override
    public void show(final AdViewContainer adView, AdapterCallback callback) {
        this.showCallback = callback;
        adEnvironment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                // Only one Vungle banner is kept alive at a time
                if (currentBanner != null) {
                    // Detaches and destroys the other instance's banner before this one is
                    // requested.
                    currentBanner.destroy();
                    currentBanner = null;
                }

                banner = Banners.getBanner(placement.getPlacementId(), AdConfig.AdSize.BANNER, VungleBannerAd.this);
                if (banner == null) {
                    showCallback.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "Can't get vungle banner");
                    return;
                }
                currentBanner = VungleBannerAd.this;

                // The wrapper passes its visibility on to the banner, so hiding the container
                // reports the ad as not visible.
                final RelativeLayout rootView = new RelativeLayout(adEnvironment.contextReference.getAppContext()) {
                    @Override
                    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
                        super.onVisibilityChanged(changedView, visibility);
                        banner.setAdVisibility(visibility == VISIBLE);
                    }
                };
                rootView.setBackgroundColor(Color.TRANSPARENT);
                rootView.addView(banner);
                adView.showAd(rootView, AdViewContainer.BannerSize.BannerDefault, VungleBannerAd.this);
            }
        });
    }

    @Override
    public void onAdLoad(String placementId) {
        // The load callback alone is not enough: if the banner still can't play, the result counts
        // as no fill.
        if (Banners.canPlayAd(placement.getPlacementId(), AdConfig.AdSize.BANNER))
            loadCallback.itemReady();
        else
            loadCallback.itemNoFill();
    }

    @Override
    public void onError(String placementId, VungleException exception) {
        // showCallback is null until show() runs, so errors before then are load errors and every
        // later error goes to the show callback.
        if (showCallback == null)
            handleLoadError(exception);
        else
            handleShowError(exception);
    }

    private void handleLoadError(VungleException exception) {
        // Codes 1 and 8 count as no fill. Any other code is translated by
        // VunglePlugin.mapErrorCode.
        if (exception.getExceptionCode() == 1
                || exception.getExceptionCode() == 8)
            loadCallback.itemNoFill();
        else
            loadCallback.itemFailed(VunglePlugin.mapErrorCode(exception.getExceptionCode()),
                    exception.toString());
    }

    private void handleShowError(VungleException exception) {
        showCallback.bannerShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, exception.toString());
    }

    @Override
    public void onAdStart(String placementId) {
    }

    @Override
    public void onAdEnd(String placementId) {
    }

    @Override
    public void onAdEnd(String placementId, boolean completed, boolean ctaClicked) {
    }

    @Override
    public void onAdClick(String placementId) {
        if (showCallback != null)
            showCallback.bannerClicked();
    }

    @Override
    public void onAdRewarded(String placementId) {
    }

    @Override
    public void onAdLeftApplication(String placementId) {
    }

    @Override
    public void onShown(View view) {
        showCallback.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void destroy() {
        // Repeated calls do nothing. If show() never obtained a banner, nothing is destroyed, and a
        // show still posted gets none.
        if (destroyed) return;
        destroyed = true;
        if (banner == null) return;

        removeBannerFromParent();
        banner.destroyAd();
    }

    /**
     * The banner's parent is normally the wrapper built in show, so removing that wrapper from its
     * own parent takes it out of the ad container too. Each step stops where no parent is set.
     */
    private void removeBannerFromParent() {
        final ViewGroup parent = (ViewGroup) banner.getParent();
        if (parent == null) return;
        parent.removeView(banner);

        final ViewGroup grandParent = (ViewGroup) parent.getParent();
        if (grandParent == null) return;
        grandParent.removeView(parent);
    }
}
