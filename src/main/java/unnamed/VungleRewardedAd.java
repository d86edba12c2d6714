/*
 * Adapts a Vungle rewarded placement to the mediation rewarded interface. fetch asks the SDK to
 * load with this object as the listener, and onAdLoad reports ready or no fill. show plays the ad
 * if the SDK says it can, and playback events are passed on as started, clicked, rewarded and
 * dismissed. Errors go to the load or the show callback depending on whether show has been called.
 */
package unnamed;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

final class VungleRewardedAd implements LoadAdCallback, PlayAdCallback, RewardedNetwork {
    final static Factory factory = new Factory() {
        @Override
        public RewardedNetwork create(LineItem lineItem, AdDependencies environment) {
            return new VungleRewardedAd(lineItem, environment);
        }
    };

    private final LineItem placement;
    private final AdDependencies adEnvironment;

    private volatile ItemListener loadCallback;
    /**
     * Volatile, so the callbacks stored by fetch and show are seen by whichever thread delivers
     * SDK events.
     */
    private volatile RewardedCallback showCallback;

    private VungleRewardedAd(LineItem placement, AdDependencies adEnvironment) {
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
    public void show(RewardedCallback callback) {
        this.showCallback = callback;
        if (Vungle.canPlayAd(placement.getPlacementId())) {
            // showRequested is reported before playAd, so it comes ahead of any event the playback
            // produces.
            showCallback.rewardedShowRequested();
            Vungle.playAd(placement.getPlacementId(), new AdConfig(), this);
        } else
            showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "!Vungle.canPlayAd(_lineItem.getPlacementId()) " + placement);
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
        if (exception.getExceptionCode() == 1)
            loadCallback.itemNoFill();
        else
            loadCallback.itemFailed(VunglePlugin.mapErrorCode(exception.getExceptionCode()),
                    exception.toString());
    }

    private void handleShowError(VungleException exception) {
        adEnvironment.log.logEvent(placement, "VungleRewarded.onShowError");
        showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, exception.toString());
    }

    @Override
    public void onAdStart(String placementId) {
        adEnvironment.log.logEvent(placement, "VungleRewarded.onAdStart " + placementId);
        showCallback.rewardedShowStarted();
    }

    @Override
    public void onAdEnd(String placementId) {
        adEnvironment.log.logEvent(placement, "VungleRewarded.onAdEnd " + placementId);
        if (showCallback != null)
            showCallback.rewardedDismissed();
    }

    @Override
    public void onAdEnd(String placementId, boolean completed, boolean ctaClicked) {
    }

    @Override
    public void onAdClick(String placementId) {
        if (showCallback != null)
            showCallback.rewardedClicked();
    }

    @Override
    public void onAdRewarded(String placementId) {
        // The reward comes only from this event. The completed flag of the three-argument onAdEnd
        // is ignored.
        if (showCallback != null)
            showCallback.rewardedGot();
    }

    @Override
    public void onAdLeftApplication(String placementId) {
    }
}
