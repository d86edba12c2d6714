/*
 * NetworkRegistry chooses the plain or RTB factory for each line item. InterstitialAdapter calls
 * fetch with its listener wrapper and calls show with itself as the callback.
 */
package unnamed;

/**
 * Per-network interstitial contract: fetch reports through ItemListener, show through
 * InterstitialCallback.
 */
public interface InterstitialNetworkAdapter {
    public static interface InterstitialAdapterFactory {
        InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies deps);
    }

    public static interface InterstitialCallback {
        public void interstitialShowRequested();
        public void interstitialShowStarted();
        public void interstitialClicked();
        public void interstitialDismissed();
        public void interstitialShowFailed(int error, String message);
    }

    public void fetch(ItemListener listener);
    public void show(InterstitialCallback listener);

    /**
     * A null from this default makes InterstitialAdapter.fromLineItem return null, so the line
     * item gets no adapter.
     */
    public static final InterstitialAdapterFactory NONE = new InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies deps) {
            return null;
        }
    };
}
