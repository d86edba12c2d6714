/*
 * Adapts AdPlacement to interstitials. Each dispatch hook forwards to a notify method, and each
 * notify method calls the matching InterstitialListener callback, except the reward one, which
 * does nothing. Listeners therefore see fetch, expiry, show, dismissal and show failure for the
 * current line item, with the failure message passed through unchanged.
 */
package unnamed;

public final class InterstitialPlacement extends AdPlacement<InterstitialListener> {

    /**
     * The handler becomes the placement's owner, which decides the current line item, the ad type
     * and whether an ad can show.
     */
    public InterstitialPlacement(InterstitialAdHandler handler, SdkContext sdk) {
        super(handler, sdk);
    }

    @Override
    protected void dispatchDismissed(InterstitialListener callback, LineItem item) {
        notifyDismissed(callback, item);
    }

    @Override
    protected void dispatchShowFailed(InterstitialListener callback, LineItem item, String message) {
        notifyShowFailed(callback, item, message);
    }

    @Override
    protected void dispatchRewarded(InterstitialListener callback, LineItem item) {
        notifyRewarded(callback, item);
    }

    @Override
    protected void dispatchShown(InterstitialListener callback, LineItem item) {
        notifyShown(callback, item);
    }

    @Override
    protected void dispatchExpired(InterstitialListener callback, LineItem item) {
        notifyExpired(callback, item);
    }

    @Override
    protected void dispatchFetched(InterstitialListener callback, LineItem item) {
        notifyFetched(callback, item);
    }

    protected void notifyFetched(InterstitialListener callback, LineItem item) {
        callback.onInterstitialFetched(item);
    }

    protected void notifyExpired(InterstitialListener callback, LineItem item) {
        callback.onInterstitialExpired(item);
    }

    protected void notifyShown(InterstitialListener callback, LineItem item) {
        callback.onInterstitialShown(item);
    }

    /**
     * Left empty, so reward events from the bus reach no interstitial listener.
     */
    protected void notifyRewarded(InterstitialListener callback, LineItem item) {

    }

    protected void notifyDismissed(InterstitialListener callback, LineItem item) {
        callback.onInterstitialDismissed(item);
    }

    protected void notifyShowFailed(InterstitialListener callback, LineItem item, String message) {
        callback.onInterstitialShowFailed(item, message);
    }
}
