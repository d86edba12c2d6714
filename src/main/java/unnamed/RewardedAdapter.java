/*
 * Drives one rewarded line item through a state machine that sits between the mediation layer and
 * a network's RewardedNetwork. fetch moves from Idle to Fetch, starts a fetch timer, and waits for
 * the network's init before asking the network to load. show moves to Show under a show guard.
 * Network callbacks set or clear the volatile ready flag at once, then hand the state change and
 * event emission to context.handler, where a finished state stops repeated terminal events.
 * dismiss moves to Dismissed from any state and stops the timer, the guard and the pending init
 * callback.
 */
package unnamed;

import by.pellevan.med.common.InitManager;
import by.pellevan.med.plugins.AdapterState;
import by.pellevan.med.plugins.ShowGuard;

import static by.pellevan.med.plugins.AdapterState.Dismissed;
import static by.pellevan.med.plugins.AdapterState.Fetch;
import static by.pellevan.med.plugins.AdapterState.Finished;
import static by.pellevan.med.plugins.AdapterState.Idle;
import static by.pellevan.med.plugins.AdapterState.Show;

public final class RewardedAdapter implements ItemListener, RewardedNetwork.RewardedCallback {
    private final ItemListener.ItemListenerWrapper adapterListener = new ItemListener.ItemListenerWrapper(this);

    private final RewardedNetwork adapter;
    private final LineItem item;
    private final SdkContext context;
    private final AdEventBus emitter;

    /**
     * Volatile because network callbacks may run on other threads; it is cleared before any
     * handler delivery, so canShowAd turns false right away.
     */
    private volatile boolean ready = false;
    private volatile AdapterState state = AdapterState.Idle;
    /**
     * Keeps the reward event to at most one emission per adapter.
     */
    private boolean rewarded = false;

    private FetchTimer fetchTimer = null;
    private ShowGuard showGuard = null;


    private RewardedAdapter(RewardedNetwork adapter, LineItem item, SdkContext context, AdEventBus emitter) {
        this.adapter = adapter;
        this.item = item;
        this.context = context;
        this.emitter = emitter;
    }

    public static RewardedAdapter fromLineItem(LineItem lineItem, SdkContext context, AdEventBus emitter) {
        RewardedNetwork rewardedNetwork = NetworkRegistry.createRewarded(lineItem, context.pluginDeps);
        if (rewardedNetwork == null) return null;
        return new RewardedAdapter(rewardedNetwork, lineItem, context, emitter);
    }

    //region fetch
    public void fetch() {
        state.expectState(item, context.serverLog, "RewardedAdapter.fetch", Idle);
        state = Fetch;
        // startFetchTimer first stops any old timer and show guard; a timeout is reported through
        // itemFailed, like a network failure.
        startFetchTimer();
        emitter.emitItemAttempt(item);
        // The network is asked to load only once its init has finished.
        context.initManager.runWhenInitFinished(item.getNetwork(), initCallback);
    }

    private final InitManager.InitCallback initCallback = new InitManager.InitCallback() {
        @Override
        public void call(boolean initSuccess) {
            if (initSuccess) {
                try {
                    adapter.fetch(adapterListener);
                } catch (Exception e) {
                    context.serverLog.logException(item, e, adapter.getClass().getSimpleName() + ".fetch");
                    stopFetchTimer();
                    itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
                }
            } else {
                // A failed init is reported as no fill, not as an error.
                RewardedAdapter.this.stopFetchTimer();
                RewardedAdapter.this.itemNoFill();
            }
        }
    };
    //endregion


    //region show
    public boolean canShowAd() {
        // AdapterState is compared by order: only states ordered before Show allow a show, and
        // only once ready is set.
        return ready && state.compareTo(Show)<0;
    }

    public void show() {
        state.expectState(item, context.serverLog, "RewardedAdapter.show", Idle, Fetch);
        try {
            // The state becomes Show before the network call, so callbacks that arrive during
            // adapter.show already see Show.
            state = Show;
            startShowGuard();
            adapter.show(this);
        } catch (Exception e) {
            // A throw from the network becomes a show failure, which also emits item consumed.
            context.serverLog.logException(item, e, adapter.getClass().getSimpleName() + ".show");
            stopShowGuard();
            rewardedShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
        }
    }
    //endregion


    public String getItemId() {
        return item.getId();
    }


    //region ItemListener
    @Override
    public void itemReady() {
        state.expectState(item, context.serverLog,
                "RewardedAdapter.itemReady " + adapter.getClass().getSimpleName(),
                Fetch, Finished, Dismissed);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                stopFetchTimer();

                // A repeated ready emits nothing, and neither does a ready that arrives after a
                // timeout or failure has already finished the item.
                if (ready) return;
                if (state.isFinished()) return;

                ready = true;
                emitter.emitItemReady(item);
            }
        });
    }

    @Override
    public void itemExpired() {
        // ready drops before the handler runs, so canShowAd is false even while delivery is
        // pending.
        ready = false;
        state.expectState(item, context.serverLog,
                "RewardedAdapter.itemExpired " + adapter.getClass().getSimpleName(),
                Fetch, Dismissed);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                stopFetchTimer();

                if (state.isFinished()) return;

                state = Finished;
                emitter.emitItemExpired(item);
            }
        });
    }

    @Override
    public void itemFailed(final int reason, final String message) {
        ready = false;
        state.expectState(item, context.serverLog,
                "RewardedAdapter.itemFailed " + adapter.getClass().getSimpleName(),
                Fetch, Finished, Dismissed);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                stopFetchTimer();

                // Only the first terminal outcome is emitted; for example, a fetch timeout that
                // has already set Finished hides a later network failure.
                if (state.isFinished()) return;

                state = Finished;
                emitter.emitItemError(item, reason, message);
            }
        });
    }

    @Override
    public void itemNoFill() {
        ready = false;
        state.expectState(item, context.serverLog,
                "RewardedAdapter.itemNoFill " + adapter.getClass().getSimpleName(),
                Fetch, Finished, Dismissed);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                stopFetchTimer();

                if (state.isFinished()) return;

                state = Finished;
                emitter.emitItemNoFill(item);
            }
        });
    }

    @Override
    public void rewardedShowRequested() {
        state.expectState(item, context.serverLog,
                "RewardedAdapter.rewardedShowRequested " + adapter.getClass().getSimpleName(),
                Show);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (showGuard!=null) showGuard.onAdShowRequested();

                if (state.isFinished()) return;

                emitter.emitShowRequested(item);
            }
        });
    }

    @Override
    public void rewardedShowStarted() {
        state.expectState(item, context.serverLog,
                "RewardedAdapter.rewardedShowStarted " + adapter.getClass().getSimpleName(),
                Show);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (showGuard!=null) showGuard.onAdShowStarted();

                if (state.isFinished()) return;

                emitter.emitShowStarted(item);
            }
        });
    }

    @Override
    public void rewardedClicked() {
        state.expectState(item, context.serverLog,
                "RewardedAdapter.rewardedClicked " + adapter.getClass().getSimpleName(),
                Show, Finished, Dismissed);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // Clicks are emitted in any state, including after the item has finished or been
                // dismissed.
                emitter.emitClick(item);
            }
        });
    }

    @Override
    public void rewardedGot() {
        state.expectStateAtLeast(item, context.serverLog,
                "RewardedAdapter.rewardedShown " + adapter.getClass().getSimpleName(),
                Show);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                // When no guard exists, a second rewardedGot is logged as an error; the rewarded
                // check below still limits the event to one emission.
                if (showGuard!=null) {
                    showGuard.onAdRewarded();
                } else if (rewarded) {
                    String message = String.format("RewardedAdapter.rewardedGot was called twice. %s", item.toString());
                    context.serverLog.logError(item, ErrorCodes.UNEXPECTED_STATE, message);
                }

                // The reward is still emitted after Finished, for example when the network reports
                // it after its dismissal; only an adapter dismissal suppresses it.
                if (state==Dismissed) return;
                if (rewarded) return;
                rewarded = true;
                emitter.emitRewarded(item);
            }
        });
    }

    @Override
    public void rewardedDismissed() {
        state.expectStateAtLeast(item, context.serverLog,
                "RewardedAdapter.rewardedDismissed " + adapter.getClass().getSimpleName(),
                Show);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (showGuard!=null) {
                    showGuard.onAdDismissed();
                    stopShowGuard();
                }

                if (state.isFinished()) return;

                state = Finished;
                // The dismissed and consumed events wait until the app is in the foreground; the
                // state is already Finished, so any later terminal callback is ignored.
                context.lifecycle.runWhenForeground(dismissRunnable);
            }
        });
    }

    @Override
    public void rewardedShowFailed(final int reason, final String message) {
        state.expectStateAtLeast(item, context.serverLog,
                "RewardedAdapter.rewardedShowFailed " + adapter.getClass().getSimpleName(),
                Show);
        context.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                stopShowGuard();

                if (state.isFinished()) return;

                state = Finished;
                emitter.emitShowFailed(item, reason, message);
                // A failed show ends the item: both show failed and item consumed are emitted.
                emitter.emitItemConsumed(item);
            }
        });
    }

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the events when dismiss ran while waiting for the foreground.
            if (state==Dismissed) return;

            emitter.emitDismissed(item);
            emitter.emitItemConsumed(item);
        }
    };
    //endregion


    public void dismiss() {
        state = Dismissed;
        // Forgetting the init callback keeps a pending init from starting a fetch on a dismissed
        // adapter.
        context.initManager.forget(item.getNetwork(), initCallback);
        stopAll();
    }


    //region fetchTimer
    private void startFetchTimer() {
        // startShowGuard also calls stopAll, so at most one of the fetch timer and show guard is
        // active at a time.
        stopAll();
        fetchTimer = new FetchTimer(item, context, timeoutListener);
    }

    private void stopFetchTimer() {
        if (fetchTimer==null) return;

        fetchTimer.dismiss();
        fetchTimer = null;
    }

    private final FetchTimer.TimeoutListener timeoutListener = new FetchTimer.TimeoutListener() {
        @Override
        public void onFetchTimeout(int reason, String message) {
            itemFailed(reason, message);
        }
    };
    //endregion


    //region showGuard
    private void startShowGuard() {
        stopAll();
        showGuard = new ShowGuard(item, context, showGuardListener);
    }

    private void stopShowGuard() {
        if (showGuard==null) return;

        showGuard.dismiss();
        showGuard = null;
    }

    private final ShowGuard.Listener showGuardListener = new ShowGuard.Listener() {
        @Override
        public void onShowError(int code, String message) {
            // The guard is stopped before reporting so it cannot fire again; rewardedShowFailed
            // stops it a second time, which returns at once on null.
            stopShowGuard();
            rewardedShowFailed(code, message);
        }

        @Override
        public void onForceDismiss() {
            // A forced dismiss follows the same path as a dismissal from the network.
            stopShowGuard();
            rewardedDismissed();
        }
    };
    //endregion


    private void stopAll() {
        stopFetchTimer();
        stopShowGuard();
    }
}
