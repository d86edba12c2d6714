/*
 * Each callback names the LineItem it concerns, so one listener can follow several line items at
 * once.
 */
package unnamed;

/**
 * Rewarded ad events for one line item. Show failures carry their error code as a string.
 */
public interface RewardedListener {
    void onRewardedFetched(LineItem source);
    void onRewardedExpired(LineItem source);
    void onRewardedShown(LineItem source);
    void onRewardedGot(LineItem source);
    void onRewardedDismissed(LineItem source);
    void onRewardedShowFailed(LineItem source, String errorCode);
}
