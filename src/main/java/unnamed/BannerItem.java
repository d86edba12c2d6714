/*
 * Drives one banner line item through fetch, show and dismissal, turning plugin callbacks into
 * events on the AdEventBus. fetch sets the Fetch state, emits an attempt, starts a FetchTimer and
 * waits for the network's init; once init succeeds the adapter fetches and reports back through
 * fetchCallback into the item* methods. Each callback posts its work through services.handler, and
 * most of them drop results once the state counts as finished. show passes this object to the
 * adapter as its AdapterCallback, so shown, failed and click reports come back here too.
 */
package unnamed;

import by.pellevan.med.common.InitManager;
import by.pellevan.med.plugins.AdapterState;

public final class BannerItem implements BannerAdapter.AdapterCallback, ItemListener {
    private final BannerAdapter adapter;

    /**
     * The adapter receives this wrapper rather than this object directly.
     */
    private final ItemListenerWrapper fetchCallback = new ItemListenerWrapper(this);
    private final LineItem lineItem;
    private final SdkContext services;
    private final AdEventBus events;
    /**
     * Written by fetch, show, dismiss and the failure callbacks, and read inside the
     * handler-posted runnables to drop late results.
     */
    private AdapterState state = AdapterState.Idle;
    private FetchTimer fetchTimer = null;
    /**
     * Volatile because bannerShown writes it on the adapter's calling thread, before the handler
     * hop, while getBannerSize may be read on another thread; it stays Size.nil until the first
     * bannerShown.
     */
    private volatile Size bannerSize = Size.nil;

    /**
     * Set by the first accepted itemReady so a repeated ready report is not emitted twice.
     */
    private boolean ready = false;

    private BannerItem(BannerAdapter adapter, LineItem lineItem, SdkContext services, AdEventBus events) {
        this.adapter = adapter;
        this.lineItem = lineItem;
        this.services = services;
        this.events = events;
    }

    /**
     * Returns null when the registry yields no adapter for this line item, so callers must check
     * before using the result.
     */
    public static BannerItem fromLineItem(LineItem lineItem, SdkContext services, AdEventBus events) {
        final BannerAdapter adapter = NetworkRegistry.createBanner(lineItem, services.pluginDeps);
        if (adapter == null)
            return null;

        return new BannerItem(adapter, lineItem, services, events);
    }

    public void fetch() {
        state = AdapterState.Fetch;
        events.emitItemAttempt(lineItem);
        // The timer starts before waiting for network init, so a slow init counts against the
        // fetch timeout.
        startFetchTimer();

        // The same initCallback instance is passed to forget in dismiss, which is why it is a
        // field and not a fresh object per call.
        services.initManager.runWhenInitFinished(lineItem.getNetwork(), initCallback);
    }

    public void dismiss() {
        state = AdapterState.Dismissed;
        // Passes forget the callback registered in fetch, then stops the pending timeout.
        services.initManager.forget(lineItem.getNetwork(), initCallback);
        cancelFetchTimer();
    }

    public void show(AdViewContainer adView) {
        try {
            state = AdapterState.Show;
            adapter.show(adView, this);
        } catch (Exception e) {
            services.serverLog.logException(lineItem, e, adapter.getClass().getSimpleName() + ".show");
            bannerShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
        }
    }

    public String getItemId() {
        return lineItem.getId();
    }

    public LineItem getLineItem() {
        return lineItem;
    }

    @Override
    public void itemReady() {
        // Compares the current state against Fetch, Finished and Dismissed, passing the server log
        // and a label naming the adapter class.
        state.expectState(lineItem, services.serverLog, "BannerAdapter.itemReady " + adapter.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The timeout is cancelled even when this report is then ignored, so a late ready
                // still stops the timer.
                cancelFetchTimer();
                if (ready) return;
                // An item that already failed, expired or timed out never turns ready.
                if (state.isFinished()) return;
                ready = true;

                events.emitItemReady(lineItem);
            }
        });
    }

    @Override
    public void itemFailed(final int code, final String message) {
        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();
                if (state.isFinished()) return;
                // Finished is set before emitting, so whichever of a plugin error or the fetch
                // timeout arrives second finds the item finished and emits nothing.
                state = AdapterState.Finished;

                events.emitItemError(lineItem, code, message);
            }
        });
    }

    @Override
    public void itemExpired() {
        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();
                if (state.isFinished()) return;
                state = AdapterState.Finished;

                events.emitItemExpired(lineItem);
            }
        });
    }

    @Override
    public void itemNoFill() {
        // Also reached when network init fails, so an init failure is reported as no fill.
        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();
                if (state.isFinished()) return;
                state = AdapterState.Finished;

                events.emitItemNoFill(lineItem);
            }
        });
    }

    @Override
    public void bannerShown(int widthDp, int heightDp) {
        // Recorded before the handler hop and even when the item is already finished, so
        // getBannerSize reflects the last shown size.
        bannerSize = new Size(widthDp, heightDp);

        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (state.isFinished()) return;
                // Both events are emitted in this order, and the state is left unchanged.
                events.emitShowRequested(lineItem);
                events.emitShowStarted(lineItem);
            }
        });
    }

    @Override
    public void bannerShowFailed(final int code, final String message) {
        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (state.isFinished()) return;
                // A show failure finishes the item and emits consumed right after the failure
                // event.
                state = AdapterState.Finished;

                events.emitShowFailed(lineItem, code, message);
                events.emitItemConsumed(lineItem);
            }
        });
    }

    @Override
    public void bannerClicked() {
        services.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // Emitted without a state check, so clicks still reach the bus after the item has
                // finished.
                events.emitClick(lineItem);
            }
        });
    }

    /**
     * On init failure the item reports no fill; on success the adapter fetches with the wrapper,
     * and an exception thrown there is logged and reported as itemFailed with
     * PLUGIN_INTERNAL_ERROR. The timer is cancelled directly so it stops at once, not only after
     * the posted runnable runs.
     */
    private final InitManager.InitCallback initCallback = new InitManager.InitCallback() {
        @Override
        public void call(boolean success) {
            if (!success) {
                cancelFetchTimer();
                itemNoFill();
                return;
            }

            try {
                adapter.fetch(fetchCallback);
            } catch (Exception e) {
                services.serverLog.logException(lineItem, e, adapter.getClass().getSimpleName() + ".fetch");
                cancelFetchTimer();
                itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
            }
        }
    };

    public Size getBannerSize() {
        return bannerSize;
    }

    private void startFetchTimer() {
        // Cancelling first leaves at most one live timer when fetch is called again.
        cancelFetchTimer();
        fetchTimer = new FetchTimer(lineItem, services, timeoutCallback);
    }

    private void cancelFetchTimer() {
        if (fetchTimer != null) {
            fetchTimer.dismiss();
            fetchTimer = null;
        }
    }

    /**
     * Timeouts go through itemFailed, so they share its finished-state guard with plugin errors.
     */
    private final FetchTimer.TimeoutListener timeoutCallback = new FetchTimer.TimeoutListener() {
        @Override
        public void onFetchTimeout(int code, String message) {
            itemFailed(code, message);
        }
    };
}
