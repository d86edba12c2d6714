/*
 * Reacts to ad events for waterfalls that have a pending RTB auction in the shared tracker. For
 * those waterfalls, the first ready item or a failure of the whole waterfall removes the RTB line
 * items from config and reports the result. Reporting also drops the auction from the tracker, so
 * later events for the same waterfall are ignored.
 */
package unnamed;

/**
 * Ad event listener that handles RTB-specific lifecycle events:
 * validates RTB line items have auctions, removes RTB items after use,
 * and notifies server of auction results.
 */
public class RtbLineItemListener extends AdEventBus.AdEventListener {
    private final SdkContext services;
    private final RtbAuctionTracker auctionTracker;

    public RtbLineItemListener(SdkContext services, RtbAuctionTracker auctionTracker) {
        this.services = services;
        this.auctionTracker = auctionTracker;
    }

    @Override
    public void onItemAttempt(LineItem lineItem) {
        // Only logs an error; the attempt itself goes ahead.
        if (lineItem.isRtbLineItem() && !hasAuction(lineItem.getWaterfallId())) {
            services.serverLog.logError(lineItem, ErrorCodes.RTB_ITEM_IN_SIMPLE_WATERFALL, String.format("%s is rtb, but waterfall is not", lineItem.toString()));
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int code, String message) {
        if (hasAuction(waterfallId)) {
            // RTB items are removed from the waterfall in config before the server is told there
            // was no winner.
            removeRtbLineItems(waterfallId);
            notifyNoWinner(waterfallId);
        }
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        if (hasAuction(lineItem.getWaterfallId())) {
            // Only the first ready item for the waterfall is reported as the winner, because
            // notifyWinner removes the auction and later items fail the check.
            removeRtbLineItems(lineItem.getWaterfallId());
            notifyWinner(lineItem);
        }
    }

    private void notifyWinner(LineItem lineItem) {
        auctionTracker.notifyWinner(lineItem);
    }

    private void notifyNoWinner(String waterfallId) {
        auctionTracker.notifyNoWinner(waterfallId);
    }

    private void removeRtbLineItems(String waterfallId) {
        services.config.removeRtbLineItemsFromWaterfall(waterfallId);
    }

    private boolean hasAuction(String waterfallId) {
        return auctionTracker.hasAuction(waterfallId);
    }
}
