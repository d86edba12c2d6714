/*
 * Drives one interstitial line item through fetch and show by wrapping a network adapter and
 * turning its callbacks into AdEventBus events. fetch sets Fetch, starts a fetch timer and waits
 * for the network's initialization before calling the network's fetch. show sets Show, starts a
 * show guard and calls the network's show with this object as the callback. Each network callback
 * hands its work to deps.handler.tryDeliverImmediate, where timers are stopped, the state moves to
 * Finished at most once and the matching event is emitted. dismiss marks the item Dismissed and
 * releases the init wait and both timers.
 */
package unnamed;

import by.pellevan.med.common.InitManager;
import by.pellevan.med.plugins.AdapterState;
import by.pellevan.med.plugins.ShowGuard;

public final class InterstitialAdapter implements InterstitialNetworkAdapter.InterstitialCallback, ItemListener {
    /**
     * The network adapter receives this wrapper instead of this object, so the target of its item
     * callbacks can be replaced through setListener.
     */
    private final ItemListenerWrapper itemListener = new ItemListenerWrapper(this);
    private final AdEventBus emitter;

    private final InterstitialNetworkAdapter adapter;
    private final LineItem lineItem;
    private final SdkContext deps;

    private volatile AdapterState state = AdapterState.Idle;
    /**
     * Set only in a handler runnable after a ready callback, and cleared at once by any expiry,
     * failure or no-fill callback, so canShowAd turns false before the handler runs.
     */
    private volatile boolean ready = false;

    private FetchTimer fetchTimer = null;
    private ShowGuard showGuard = null;

    private final InitManager.InitCallback initCallback =
            new InitManager.InitCallback() {
            @Override
            public void call(boolean success) {
                // A failed network initialization is reported as a no-fill, not as an error.
                if (!success) {
                    cancelFetchTimer();
                    itemNoFill();
                } else {
                    try {
                        // An exception thrown by the network's fetch is logged against the line
                        // item and reported as an internal-error failure.
                        adapter.fetch(itemListener);
                    } catch (Exception e1) {
                        deps.serverLog.logException(lineItem, e1, adapter.getClass().getSimpleName() + ".fetch");
                        cancelFetchTimer();
                        itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e1.toString());
                    }
                }
            }
        };

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs later than the dismissal callback, so it re-checks for an explicit
            // dismiss() made in between and, if one was made, emits nothing.
            if (state == AdapterState.Dismissed) return;

            emitter.emitDismissed(lineItem);
            emitter.emitItemConsumed(lineItem);
        }
    };

    private final FetchTimer.TimeoutListener fetchTimeoutListener = new FetchTimer.TimeoutListener() {
        @Override
        public void onFetchTimeout(int code, String message) {
            itemFailed(code, message);
        }
    };

    private final ShowGuard.Listener showGuardListener = new ShowGuard.Listener() {
        @Override
        public void onShowError(int code, String message) {
            stopShowGuard();
            interstitialShowFailed(code, message);
        }

        @Override
        public void onForceDismiss() {
            stopShowGuard();
            interstitialDismissed();
        }
    };

    //BEGIN construction

    private InterstitialAdapter(InterstitialNetworkAdapter adapter, LineItem lineItem, SdkContext deps, AdEventBus emitter) {
        this.adapter = adapter;
        this.lineItem = lineItem;
        this.deps = deps;
        this.emitter = emitter;
    }

    public static InterstitialAdapter fromLineItem(LineItem lineItem, SdkContext deps, AdEventBus emitter) {
        InterstitialNetworkAdapter adapter = NetworkRegistry.createInterstitial(lineItem, deps.pluginDeps);
        // If no module exists for the network, or the factory yields null (as the NONE default
        // does for a missing RTB variant), there is no adapter.
        if (adapter == null) return null;

        return new InterstitialAdapter(adapter, lineItem, deps, emitter);
    }

    //BEGIN public API

    public void fetch() {
        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.fetch", AdapterState.Idle);
        state = AdapterState.Fetch;

        // The timer starts before the init wait, so time spent waiting for the network's
        // initialization falls inside the timed fetch.
        startFetchTimer();
        emitter.emitItemAttempt(lineItem);
        deps.initManager.runWhenInitFinished(lineItem.getNetwork(), initCallback);
    }

    public boolean canShowAd() {
        // True only after a ready callback and while the state still compares below Show, so it
        // returns false once show() has set Show.
        return ready && state.compareTo(AdapterState.Show) < 0;
    }

    public void show() {
        // The state is set and the guard started before the network's show, so callbacks fired
        // synchronously from inside show already find state Show and a live guard.
        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.show", AdapterState.Idle, AdapterState.Fetch);
        try {
            state = AdapterState.Show;

            // Starting the guard also cancels any fetch timer that is still running.
            startShowGuard();
            adapter.show(this);
        } catch (Exception ex) {
            deps.serverLog.logException(lineItem, ex, adapter.getClass().getSimpleName() + ".show");

            // The guard is stopped first, and the failure then takes the same path as a show
            // failure reported by the network.
            stopShowGuard();
            interstitialShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, ex.toString());
        }
    }

    public String getItemId() {
        return lineItem.getId();
    }

    //BEGIN ItemListener implementation

    @Override
    public void itemReady() {
        // Ready may arrive after the item finished or was dismissed. The check accepts such
        // arrivals, and the runnable drops them once the state reports finished.
        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.itemReady " + adapter.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();

                // Duplicate ready callbacks emit a single ready event, although each one still
                // cancels the timer.
                if (ready) return;
                if (state.isFinished()) return;

                ready = true;
                emitter.emitItemReady(lineItem);
            }
        });
    }

    @Override
    public void itemExpired() {
        ready = false;

        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.itemExpired " + adapter.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Dismissed);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();

                // Only the first terminal callback moves the state to Finished and emits; later
                // ones only stop the timer.
                if (state.isFinished()) return;
                state = AdapterState.Finished;

                emitter.emitItemExpired(lineItem);
            }
        });
    }

    @Override
    public void itemFailed(final int code, final String message) {
        ready = false;

        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.itemFailed " + adapter.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();

                if (state.isFinished()) return;
                state = AdapterState.Finished;

                emitter.emitItemError(lineItem, code, message);
            }
        });
    }

    @Override
    public void itemNoFill() {
        ready = false;

        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.itemNoFill " + adapter.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                cancelFetchTimer();

                if (state.isFinished()) return;
                state = AdapterState.Finished;

                emitter.emitItemNoFill(lineItem);
            }
        });
    }

    //BEGIN InterstitialCallback implementation

    @Override
    public void interstitialShowRequested() {
        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.interstitialShowRequested " + adapter.getClass().getSimpleName(), AdapterState.Show);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The guard is told even when the state is finished, while the event is emitted
                // only for a show that is still live.
                if (showGuard != null)
                    showGuard.onAdShowRequested();

                if (state.isFinished()) return;

                emitter.emitShowRequested(lineItem);
            }
        });
    }

    @Override
    public void interstitialShowStarted() {
        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.interstitialShowStarted " + adapter.getClass().getSimpleName(), AdapterState.Show);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (showGuard != null)
                    showGuard.onAdShowStarted();

                if (state.isFinished()) return;

                emitter.emitShowStarted(lineItem);
            }
        });
    }

    @Override
    public void interstitialClicked() {
        // Clicks are emitted with no finished check, so a click after the item finished is still
        // reported.
        state.expectState(lineItem, deps.serverLog, "InterstitialAdapter.interstitialClicked " + adapter.getClass().getSimpleName(), AdapterState.Show, AdapterState.Finished, AdapterState.Dismissed);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                emitter.emitClick(lineItem);
            }
        });
    }

    @Override
    public void interstitialDismissed() {
        state.expectStateAtLeast(lineItem, deps.serverLog, "InterstitialAdapter.interstitialDismissed " + adapter.getClass().getSimpleName(), AdapterState.Show);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // The guard learns of the dismissal before it is stopped.
                if (showGuard != null) {
                    showGuard.onAdDismissed();
                    stopShowGuard();
                }

                if (state.isFinished())
                    return;

                state = AdapterState.Finished;
                // The dismissed and consumed events are emitted later, through
                // lifecycle.runWhenForeground with dismissRunnable.
                deps.lifecycle.runWhenForeground(dismissRunnable);
            }
        });
    }

    @Override
    public void interstitialShowFailed(final int code, final String message) {
        state.expectStateAtLeast(lineItem, deps.serverLog, "InterstitialAdapter.interstitialShowFailed " + adapter.getClass().getSimpleName(), AdapterState.Show);

        deps.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                stopShowGuard();

                if (state.isFinished()) return;
                state = AdapterState.Finished;

                // A failed show emits the failure first and then marks the item consumed.
                emitter.emitShowFailed(lineItem, code, message);
                emitter.emitItemConsumed(lineItem);
            }
        });
    }

    public void dismiss() {
        // Dismissed is set first so that dismissRunnable sees it. After that, the init wait is
        // released and both timers are cancelled.
        state = AdapterState.Dismissed;
        deps.initManager.forget(lineItem.getNetwork(), initCallback);
        cancelTimers();
    }

    //BEGIN helpers

    private void startFetchTimer() {
        // Both start methods cancel everything first, so at most one fetch timer or show guard is
        // alive at a time.
        cancelTimers();
        fetchTimer = new FetchTimer(lineItem, deps, fetchTimeoutListener);
    }

    private void cancelFetchTimer() {
        if (fetchTimer != null) {
            fetchTimer.dismiss();
            fetchTimer = null;
        }
    }

    private void startShowGuard() {
        cancelTimers();
        showGuard = new ShowGuard(lineItem, deps, showGuardListener);
    }

    private void stopShowGuard() {
        if (showGuard != null) {
            showGuard.dismiss();
            showGuard = null;
        }
    }

    private void cancelTimers() {
        cancelFetchTimer();
        stopShowGuard();
    }
}
