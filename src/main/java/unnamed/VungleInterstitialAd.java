/*
 * Adapts a Vungle interstitial placement to the mediation interstitial interface. fetch asks the
 * SDK to load with this object as the listener, and onAdLoad reports ready or no fill. show plays
 * the ad if the SDK says it can, and playback events are passed on as started, clicked and
 * dismissed. Errors go to the load or the show callback depending on whether show has been called.
 */
package unnamed;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

final class VungleInterstitialAd implements InterstitialNetworkAdapter, LoadAdCallback, PlayAdCallback {
    final static InterstitialAdapterFactory factory = new InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies environment) {
            return new VungleInterstitialAd(lineItem, environment);
        }
    };

    private final LineItem placement;
    private final AdDependencies adEnvironment;

    /**
     * Volatile, so the callbacks stored by fetch and show are seen by whichever thread delivers
     * SDK events.
     */
    private volatile ItemListener loadCallback;
    private volatile InterstitialCallback showCallback;

    private VungleInterstitialAd(LineItem placement, AdDependencies adEnvironment) {
        this.placement = placement;
        this.adEnvironment = adEnvironment;
    }

    @Override
    public void fetch(ItemListener callback) {
        this.loadCallback = callback;
        // A placement the SDK doesn't list fails as a configuration error without a load request.
        if (Vungle.getValidPlacements().contains(placement.getPlacementId()))
            Vungle.loadAd(placement.getPlacementId(), this);
        else
            loadCallback.itemFailed(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Vungle.getValidPlacements() does't contains " + placement);
    }

    @Override
    public void show(InterstitialCallback callback) {
        this.showCallback = callback;
        if (Vungle.canPlayAd(placement.getPlacementId())) {
            // showRequested is reported before playAd, so it comes ahead of any event the playback
            // produces.
            showCallback.interstitialShowRequested();
            Vungle.playAd(placement.getPlacementId(), new AdConfig(), this);
        } else
            showCallback.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD,
                    "!Vungle.canPlayAd(_lineItem.getPlacementId()) " + placement);
    }

    @Override
    public void onAdLoad(String placementId) {
        // Checks again whether the ad can play. A load callback for an ad that still can't play is
        // reported as no fill.
        if (Vungle.canPlayAd(placement.getPlacementId()))
            loadCallback.itemReady();
        else
            loadCallback.itemNoFill();
    }

    @Override
    public void onError(String placementId, VungleException exception) {
        // showCallback stays null until show(), so once show() has been called every error goes to
        // the show callback, even one from a load.
        if (showCallback == null)
            handleLoadError(exception);
        else
            handleShowError(exception);
    }

    private void handleLoadError(VungleException exception) {
        // Only code 1 counts as no fill here. Every other code goes through
        // VunglePlugin.mapErrorCode.
        if (exception.getExceptionCode() == 1)
            loadCallback.itemNoFill();
        else
            loadCallback.itemFailed(VunglePlugin.mapErrorCode(exception.getExceptionCode()),
                    exception.toString());
    }

    private void handleShowError(VungleException exception) {
        adEnvironment.log.logEvent(placement, "VungleInterstitial.onShowError");
        showCallback.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, exception.toString());
    }

    @Override
    public void onAdStart(String placementId) {
        adEnvironment.log.logEvent(placement, "VungleInterstitial.onAdStart " + placementId);
        showCallback.interstitialShowStarted();
    }

    @Override
    public void onAdEnd(String placementId) {
        adEnvironment.log.logEvent(placement, "VungleInterstitial.onAdEnd " + placementId);
        if (showCallback != null)
            showCallback.interstitialDismissed();
    }

    @Override
    public void onAdEnd(String placementId, boolean completed, boolean ctaClicked) {
    }

    @Override
    public void onAdClick(String placementId) {
        if (showCallback != null)
            showCallback.interstitialClicked();
    }

    @Override
    public void onAdRewarded(String placementId) {
    }

    @Override
    public void onAdLeftApplication(String placementId) {
    }
}
