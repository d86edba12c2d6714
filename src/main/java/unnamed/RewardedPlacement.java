/*
 * Adapts AdPlacement to rewarded ads. Every dispatch hook forwards to a notify method that calls
 * the matching RewardedListener callback. All six events (fetch, expiry, show, reward, dismissal
 * and show failure) reach listeners for the current line item. Unlike the interstitial and banner
 * variants, no hook here is left empty.
 */
package unnamed;

public final class RewardedPlacement extends AdPlacement<RewardedListener> {
    public RewardedPlacement(RewardedAdHandler handler, SdkContext sdk) {
        super(handler, sdk);
    }

    @Override
    protected void dispatchDismissed(RewardedListener callback, LineItem item) {
        notifyDismissed(callback, item);
    }

    @Override
    protected void dispatchShowFailed(RewardedListener callback, LineItem item, String message) {
        notifyShowFailed(callback, item, message);
    }

    @Override
    protected void dispatchRewarded(RewardedListener callback, LineItem item) {
        // Reward events get here only after the base class has checked that the item is the
        // owner's current one.
        notifyRewarded(callback, item);
    }

    @Override
    protected void dispatchShown(RewardedListener callback, LineItem item) {
        notifyShown(callback, item);
    }

    @Override
    protected void dispatchExpired(RewardedListener callback, LineItem item) {
        notifyExpired(callback, item);
    }

    @Override
    protected void dispatchFetched(RewardedListener callback, LineItem item) {
        notifyFetched(callback, item);
    }

    protected void notifyFetched(RewardedListener callback, LineItem item) {
        callback.onRewardedFetched(item);
    }

    protected void notifyExpired(RewardedListener callback, LineItem item) {
        callback.onRewardedExpired(item);
    }

    protected void notifyShown(RewardedListener callback, LineItem item) {
        callback.onRewardedShown(item);
    }

    protected void notifyRewarded(RewardedListener callback, LineItem item) {
        callback.onRewardedGot(item);
    }

    protected void notifyDismissed(RewardedListener callback, LineItem item) {
        callback.onRewardedDismissed(item);
    }

    protected void notifyShowFailed(RewardedListener callback, LineItem item, String message) {
        // The message is passed unchanged; for failures raised by fireShowFailed, the item is a
        // nil item of the rewarded ad type.
        callback.onRewardedShowFailed(item, message);
    }
}
