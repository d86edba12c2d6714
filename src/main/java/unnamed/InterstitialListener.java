/*
 * Receives interstitial lifecycle events, each naming its line item; show failures also carry a
 * string error code.
 */
package unnamed;

public interface InterstitialListener {
    void onInterstitialFetched(LineItem source);
    void onInterstitialExpired(LineItem source);
    void onInterstitialShown(LineItem source);
    void onInterstitialShowFailed(LineItem source, String errorCode);
    void onInterstitialDismissed(LineItem source);
}
