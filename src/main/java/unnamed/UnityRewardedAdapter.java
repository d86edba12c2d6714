/*
 * Adapts Unity Ads rewarded placements to the mediation's rewarded network contract. fetch()
 * stores the load callback and registers this adapter in UnityPlugin's listener set for its
 * placement, and Unity events then come back through the listener methods. Before show() sets
 * showCallback, events count as load results for loadCallback. After that they count as show
 * events, and callbackSent lets only one terminal show result through.
 */
package unnamed;

import com.unity3d.ads.UnityAds;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance per line item. It registers itself as the Unity listener for its placement on
 * fetch, and unregisters after a terminal load result, a show error, a not-ready show or a finish
 * with ERROR.
 */
final class UnityRewardedAdapter implements RewardedNetwork, UnityAdsEventListener {
    final static RewardedNetwork.Factory factory = new RewardedNetwork.Factory() {
        @Override
        public RewardedNetwork create(LineItem lineItem, AdDependencies environment) {
            return new UnityRewardedAdapter(lineItem, environment);
        }
    };

    private final LineItem placement;
    private final AdDependencies adEnvironment;
    /**
     * Set once by the first show error or finish and never reset, so an adapter reports at most
     * one show result.
     */
    private final AtomicBoolean callbackSent = new AtomicBoolean(false);

    /**
     * volatile because these are read in event callbacks that may run on a thread other than the
     * one calling fetch() or show().
     */
    private volatile ItemListener loadCallback;
    private volatile RewardedCallback showCallback;

    private UnityRewardedAdapter(LineItem placement, AdDependencies adEnvironment) {
        this.placement = placement;
        this.adEnvironment = adEnvironment;
    }

    @Override
    public void fetch(ItemListener callback) {
        this.loadCallback = callback;
        // The listener is added before the load starts, so ready or no-fill events from this load
        // reach this instance.
        UnityPlugin.addListener(placement.getPlacementId(), this);
        UnityPlugin.loadPlacement(placement.getPlacementId());
    }

    @Override
    public void show(RewardedCallback callback) {
        this.showCallback = callback;
        // setOrdinal runs first with the app context, and rewardedShowRequested is reported before
        // UnityPlugin.show, so the request comes before any start event.
        if (UnityPlugin.isPlacementReady(placement.getPlacementId())) {
            UnityPlugin.setOrdinal(adEnvironment.contextReference.getAppContext());
            showCallback.rewardedShowRequested();
            UnityPlugin.show(adEnvironment.contextReference.getActivity(), placement.getPlacementId());
        } else {
            // Unregistering comes before the failure is reported, so no later event for this
            // placement reaches this instance.
            removeListener();

            // A missed impression is counted instead of an ordinal, and the message carries the
            // placement and its state as given by UnityPlugin.getPlacementState.
            UnityPlugin.setMissedImpressionOrdinal(adEnvironment.contextReference.getAppContext());
            showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("Unity %s is not ready to show. Reason: %s",
                    placement.toString(), getPlacementStatus()));
        }
    }

    private String getPlacementStatus() {
        return UnityPlugin.getPlacementState(placement.getPlacementId());
    }

    public void removeListener() {
        UnityPlugin.removeListener(placement.getPlacementId(), this);
    }

    @Override
    public void onUnityAdsClick() {
        if (showCallback != null)
            showCallback.rewardedClicked();
    }

    @Override
    public void onUnityAdsExpired() {
        // Load events count only until show() is called, because showCallback is never cleared
        // once set.
        if (showCallback == null) {
            removeListener();
            loadCallback.itemExpired();
        }
    }

    @Override
    public void onUnityAdsReady() {
        // Ready does not unregister, because the adapter must keep listening to receive the show
        // events later.
        if (showCallback == null)
            loadCallback.itemReady();
    }

    @Override
    public void onUnityAdsNoFill() {
        if (showCallback == null) {
            removeListener();
            loadCallback.itemNoFill();
        }
    }

    @Override
    public void onUnityAdsFetchError(String message) {
        if (showCallback == null) {
            removeListener();
            loadCallback.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, message);
        }
    }

    @Override
    public void onUnityAdsShowError(UnityAds.UnityAdsError error, String message) {
        // A show error before show() is dropped; load failures arrive through onUnityAdsFetchError
        // instead.
        if (showCallback == null) return;
        // This shares the flag with onUnityAdsFinish, so a show error and a finish result are
        // never both reported.
        if (!callbackSent.compareAndSet(false, true)) return;
        removeListener();
        final String formatted = String.format("%s: %s", error.toString(), message);
        // UnityPlugin.toErrorCode maps the Unity error to an SDK code, and the error's name is put
        // before the message, so error X with message m gives "X: m".
        showCallback.rewardedShowFailed(UnityPlugin.toErrorCode(error), formatted);
    }

    @Override
    public void onUnityAdsStart() {
        if (showCallback != null)
            showCallback.rewardedShowStarted();
    }

    @Override
    public void onUnityAdsFinish(UnityAds.FinishState result) {
        if (showCallback == null) return;
        // Only the first finish or show-error result is reported
        if (!callbackSent.compareAndSet(false, true)) return;
        // Every result unregisters this instance, as the show is over. COMPLETED reports the reward
        // before the dismissal.
        removeListener();
        switch (result) {
            case ERROR:
                showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "UnityAds.FinishState " + result.toString());
                break;
            case SKIPPED:
                showCallback.rewardedDismissed();
                break;
            case COMPLETED:
                showCallback.rewardedGot();
                showCallback.rewardedDismissed();
                break;
            default:
                // A state other than ERROR, SKIPPED or COMPLETED throws only after the listener
                // has been removed and the flag set.
                throw new IllegalStateException(String.format("Unknown UnityAds.FinishState %s", result.toString()));
        }
    }
}
