/*
 * Holds at most one rewarded adapter and drives it from fetch to show, treating a non-null adapter
 * as busy. fetch builds the adapter from a line item and waits for connectivity before its network
 * fetch; whether an ad can show is asked of the adapter. Error, no fill, expiry or consumption of
 * the current item, reported on the bus, dismisses the adapter and makes the handler ready for
 * another fetch.
 */
package unnamed;

import by.pellevan.med.AdType;

public class RewardedAdHandler extends AdEventBus.AdEventListener implements AdUnit {

    /**
     * Set by fetch and cleared by reset; volatile, and copied to a local before use so a
     * concurrent reset cannot null it mid-call.
     */
    private volatile RewardedAdapter adapter;
    private final AdEventBus eventBus;
    private final SdkContext services;
    /**
     * Waits in the connectivity queue, then rechecks the field because reset may have run in the
     * meantime.
     */
    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.fetch();
            } else {
                services.serverLog.logError(ErrorCodes.ILLEGAL_STATE, "BannerWaterfall adapter is null in fetchOp");
            }
        }
    };

    public RewardedAdHandler(AdEventBus eventBus, SdkContext services) {
        this.eventBus = eventBus;
        this.services = services;
        this.eventBus.addListener(AdEventBus.PRIORITY_CLEANUP, this);
    }

    @Override
    public AdType getAdType() {
        return AdType.Rewarded;
    }

    @Override
    public void reset() {
        // Clearing the field before dismiss means item events raised while dismissing fail the id
        // match and are ignored.
        RewardedAdapter oldAdapter = adapter;
        adapter = null;
        // Cancels a fetch that is still waiting for a connection.
        services.connectivity.forget(fetchTask);
        if (oldAdapter != null) {
            oldAdapter.dismiss();
        }
    }

    @Override
    public void fetch(LineItem item) {
        // Throws if an adapter exists, so the reset below can only clear a leftover fetch task.
        if (adapter != null) throw new IllegalStateException("Rewarded handler is already busy");
        reset();
        adapter = RewardedAdapter.fromLineItem(item, services, eventBus);
        // When no plugin exists for the network, the error goes to the bus while the handler stays
        // free; no adapter matches, so its own onItemError skips it.
        if (adapter == null) {
            eventBus.emitItemError(item, ErrorCodes.MISSING_PLUGIN, String.format("Failed to create rewarded plugin for %s", item.getNetwork().toString()));
            return;
        }
        services.connectivity.runWhenConnected(fetchTask);
    }

    @Override
    public boolean isBusy() {
        // True while loading and after loading alike, until reset.
        return adapter != null;
    }

    @Override
    public boolean canShowAd() {
        RewardedAdapter currentAdapter = adapter;
        return currentAdapter != null && currentAdapter.canShowAd();
    }

    @Override
    public void show() {
        // Local copy of the volatile field, as in canShowAd.
        RewardedAdapter currentAdapter = adapter;
        if (currentAdapter != null) {
            currentAdapter.show();
        } else {
            // With no adapter, a show failure is emitted for a placeholder rewarded line item.
            eventBus.emitShowFailed(LineItem.nil(AdType.Rewarded), ErrorCodes.ILLEGAL_STATE, "RewardedWaterfall has no adapter");
        }
    }

    // ===== Waterfall Events

    private boolean matchesCurrentItem(LineItem item) {
        // Matches by item id against the live adapter; with none, every event is ignored.
        return adapter != null && item.getId().equals(adapter.getItemId());
    }

    @Override
    public void onItemError(LineItem item, int code, String message) {
        if (!matchesCurrentItem(item)) return;
        reset();
    }

    @Override
    public void onItemNoFill(LineItem item) {
        if (!matchesCurrentItem(item)) return;
        reset();
    }

    @Override
    public void onItemExpired(LineItem item) {
        if (!matchesCurrentItem(item)) return;
        reset();
    }

    @Override
    public void onItemConsumed(LineItem item) {
        if (!matchesCurrentItem(item)) return;
        // Consumption also dismisses the adapter, freeing the handler for the next waterfall.
        reset();
    }

    @Override
    public boolean isCurrentLineItem(LineItem item) {
        return matchesCurrentItem(item);
    }
}
