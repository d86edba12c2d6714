package unnamed;

import java.util.HashMap;

/**
 * Tracks pending RTB auctions — maps waterfall IDs to auction IDs
 * and notifies the server of auction results (win/loss).
 */
final class RtbAuctionTracker {
    private final SdkContext services;
    private final HashMap<String, String> waterfallAuctionIds = new HashMap<>();

    RtbAuctionTracker(SdkContext services) {
        this.services = services;
    }

    /** Register auction IDs from a waterfall response */
    void registerAuctions(WaterfallResponse response) {
        // Entries without an auction id are skipped. A later entry for the same waterfall id
        // overwrites the earlier one.
        for (WaterfallResponse.WaterfallEntry entry : response.getWaterfalls()) {
            String auctionId = entry.getAuctionId();
            if (auctionId != null) {
                waterfallAuctionIds.put(entry.getWaterfall().getId(), auctionId);
            }
        }
    }

    /** Check if there's a pending auction for the given waterfall */
    boolean hasAuction(String waterfallId) {
        return waterfallAuctionIds.containsKey(waterfallId);
    }

    /** Notify server that we won an RTB auction */
    void notifyWinner(LineItem lineItem) {
        // The auction id is removed before the server call, so each auction is reported once and a
        // repeat call for the same waterfall does nothing.
        if (hasAuction(lineItem.getWaterfallId())) {
            String auctionId = waterfallAuctionIds.get(lineItem.getWaterfallId());
            waterfallAuctionIds.remove(lineItem.getWaterfallId());
            services.server.notifyRtbWinner(auctionId, lineItem);
        }
    }

    /** Notify server that we didn't win an RTB auction */
    void notifyNoWinner(String waterfallId) {
        // One-shot, like notifyWinner: a second call for this waterfall finds no auction.
        if (hasAuction(waterfallId)) {
            String auctionId = waterfallAuctionIds.get(waterfallId);
            waterfallAuctionIds.remove(waterfallId);
            services.server.notifyRtbNoWinner(auctionId);
        }
    }
}
