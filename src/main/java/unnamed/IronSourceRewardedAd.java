/*
 * Adapts one rewarded line item to IronSourceBridge's rewarded calls. fetch registers this object
 * as the placement's listener and starts either a plain load or a bid load with adm; load results
 * go to the fetch callback. show checks availability and asks the bridge to show. The opened,
 * clicked, rewarded, closed and show-failed events then go to the show callback, and each handler
 * first checks that a show callback exists. The listener is removed on a load failure, a show
 * failure or an unavailable placement.
 */
package unnamed;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * One rewarded line item. It registers with IronSourceBridge under its placement id, so only the
 * latest item registered for a placement receives callbacks.
 */
final class IronSourceRewardedAd implements RewardedNetwork, IronSourceBridge.RewardedVideoListener {

    /**
     * Each create call makes a new adapter bound to the given line item.
     */
    static final Factory factory = new Factory() {
        @Override
        public RewardedNetwork create(LineItem lineItem, AdDependencies context) {
            return new IronSourceRewardedAd(lineItem);
        }
    };

    private final LineItem lineItem;

    private IronSourceRewardedAd(LineItem lineItem) {
        this.lineItem = lineItem;
    }

    /**
     * volatile, so the callback set by fetch is visible to bridge callbacks that arrive on other
     * threads.
     */
    private volatile ItemListener fetchCallback;

    @Override
    public void fetch(ItemListener callback) {
        // The callback is stored before registering and loading, because a load refused by the
        // bridge calls back synchronously.
        fetchCallback = callback;
        IronSourceBridge.addRewardedListener(lineItem.getPlacementId(), this);
        // RTB line items load with their adm markup; all others load by placement id alone.
        if (lineItem.isRtbLineItem())
            IronSourceBridge.loadRewardedWithAdm(lineItem.getPlacementId(), lineItem.getAdm());
        else
            IronSourceBridge.loadRewarded(lineItem.getPlacementId());
    }

    /**
     * Null until show runs; the event handlers below test it before forwarding.
     */
    private volatile RewardedCallback showCallback;

    @Override
    public void show(RewardedCallback callback) {
        showCallback = callback;
        // Availability is checked first, so an unloaded placement fails here with -888 and never
        // changes the bridge's show state.
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(lineItem.getPlacementId())) {
            // Show requested is reported before the bridge is asked to show, so listeners see it
            // first.
            showCallback.rewardedShowRequested();
            IronSourceBridge.showRewarded(lineItem.getPlacementId());
        } else {
            // Unregisters before the failure is reported, as the load-failure path also does.
            removeListener();
            callback.rewardedShowFailed(
                    ErrorCodes.PLUGIN_CANT_SHOW_AD,
                    String.format("IronSource plugin for %s is not ready", lineItem.toString()));
        }
    }

    public void removeListener() {
        IronSourceBridge.removeRewardedListener(lineItem.getPlacementId(), this);
    }

    @Override
    public void onRewardedVideoAdLoadSuccess() {
        // The listener stays registered after a load succeeds because show events arrive through
        // it.
        fetchCallback.itemReady();
    }

    @Override
    public void onRewardedVideoAdLoadFailed(IronSourceError ironSourceError) {
        // Unregisters before reporting, so a fetch retried from the callback registers again.
        removeListener();
        if (IronSourceBridge.isNoFillError(ironSourceError))
            fetchCallback.itemNoFill();
        else {
            fetchCallback.itemFailed(
                    IronSourceBridge.toCanonicalCode(ironSourceError),
                    IronSourceBridge.describeError(ironSourceError));
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        if (showCallback != null)
            showCallback.rewardedShowStarted();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Guarded because the hub can route these events to an item whose show was never called.
        if (showCallback != null)
            showCallback.rewardedDismissed();
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        if (showCallback != null) {
            // Unregisters this item from the placement before the show failure is reported.
            removeListener();
            showCallback.rewardedShowFailed(
                    IronSourceBridge.toCanonicalCode(ironSourceError),
                    IronSourceBridge.describeError(ironSourceError));
        }
    }

    @Override
    public void onRewardedVideoAdClicked() {
        if (showCallback != null)
            showCallback.rewardedClicked();
    }

    @Override
    public void onRewardedVideoAdRewarded() {
        if (showCallback != null)
            showCallback.rewardedGot();
    }
}
