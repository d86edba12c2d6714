/*
 * Turns one ad unit's events from an AdEventBus into typed listener calls and fetch scheduling.
 * install must run first: it builds the WaterfallFetcher and joins the bus, and scheduleFetch does
 * nothing until then. Events are filtered to the owner's current line item and fanned out through
 * the abstract dispatch methods. Expiry, consumption and waterfall failure also post a new
 * waterfall request on the SDK handler, with failures spaced by RetryBackoff.
 */
package unnamed;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.ServerFacade;

import java.util.ArrayList;
import java.util.Collections;

public abstract class AdPlacement<Listener> extends AdEventBus.AdEventListener {
    /**
     * Serves both as the backoff's starting interval and as the delay before the fetcher reruns
     * after each posted waterfall request.
     */
    public static final long DEFAULT_REFRESH_DELAY_MS = 1000L;
    /**
     * With the 1000 ms start, successive failure delays are 1000, 2000, 4000, 8000, 16000, 32000,
     * 60000, then back to 1000.
     */
    private static final long MAX_BACKOFF_MS = 60000L;

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final AdUnit owner;
    protected final SdkContext sdk;
    protected WaterfallFetcher fetcher;
    protected final RetryBackoff retryBackoff = new RetryBackoff(DEFAULT_REFRESH_DELAY_MS, MAX_BACKOFF_MS);
    private boolean installed = false;
    private boolean fetchStopped = false;
    /**
     * Volatile so writes from one thread are seen by others; set by show, cleared by dismissal,
     * show failure and consumption.
     */
    private volatile boolean showing = false;
    /**
     * Zero until show runs, so getMsSinceLastShow before any show returns the time since boot.
     */
    private long lastShowTimeMs;

    public AdPlacement(AdUnit owner, SdkContext sdk) {
        this.sdk = sdk;
        this.owner = owner;
    }

    public void install(@NonNull String waterfallId, final AdEventBus bus) {
        fetcher = new WaterfallFetcher(waterfallId, owner, bus, sdk);
        bus.addListener(AdEventBus.PRIORITY_CALLBACK, this);
        installed = true;
    }

    private boolean isCurrentItem(LineItem item) {
        return owner.isCurrentLineItem(item);
    }

    // A show failure reported without a concrete line item while this placement is showing.
    private boolean isShowingFor(LineItem item) {
        return showing && item.getAdType() == owner.getAdType() && LineItem.isNil(item);
    }

    public boolean isShowing() {
        return showing;
    }

    private void markShown() {
        showing = true;
        lastShowTimeMs = SystemClock.elapsedRealtime();
    }

    public long getMsSinceLastShow() {
        return SystemClock.elapsedRealtime() - lastShowTimeMs;
    }

    public void addListener(Listener listener) {
        // Locked together with the copy in notifyListeners; an already present listener is not
        // added twice.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private boolean isReady() {
        return installed && !fetchStopped;
    }

    public AdType getAdType() {
        return owner.getAdType();
    }

    public boolean canShowAd() {
        return owner.canShowAd();
    }

    public void show() {
        // The flag is set before the owner shows, so a nil-item show failure raised during
        // owner.show already passes isShowingFor.
        markShown();
        owner.show();
    }

    public void fetch() {
        if (fetcher == null) {
            sdk.serverLog.logError(
                    ErrorCodes.ILLEGAL_STATE,
                    String.format("Can't fetch  %s. _placement is null", getAdType().toString())
            );
            return;
        }
        // scheduleFetch does nothing while fetchStopped is set, so the flag is cleared before a
        // restart from an initial request.
        if (fetchStopped) {
            fetchStopped = false;
            scheduleFetch(WaterfallRequest.initial(fetcher.getWaterfallId()), 0);
        } else {
            fetcher.fetch();
        }
    }

    public void stopFetching() {
        // Both posted runnables are removed, so a queued request or refetch does not run after
        // stopping.
        fetchStopped = true;
        if (pendingFetch != null) {
            sdk.handler.removeCallbacks(pendingFetch);
        }
        sdk.handler.removeCallbacks(refetchTask);
        if (fetcher != null) {
            fetcher.stopFetching();
        }
    }

    private void notifyListeners(ListenerInvoker invoker) {
        // Listeners run on a snapshot taken under the lock, so they may add listeners, and a
        // throwing listener is logged without stopping the rest.
        ArrayList<Listener> listenersCopy;
        synchronized (listeners) {
            listenersCopy = new ArrayList<>(listeners);
        }
        for (Listener callback : listenersCopy) {
            try {
                invoker.invoke(callback);
            } catch (Exception e) {
                sdk.serverLog.logException(e, callback.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onItemReady(final LineItem item) {
        if (isCurrentItem(item)) {
            notifyListeners(new ListenerInvoker() {
                @Override
                public void invoke(Listener callback) {
                    dispatchFetched(callback, item);
                }
            });
        }
    }

    @Override
    public void onItemExpired(final LineItem item) {
        if (isCurrentItem(item)) {
            notifyListeners(new ListenerInvoker() {
                @Override
                public void invoke(Listener callback) {
                    dispatchExpired(callback, item);
                }
            });
            scheduleFetch(WaterfallRequest.initial(item.getWaterfallId()), 0);
        }
    }

    @Override
    public void onShowStarted(final LineItem item) {
        if (isCurrentItem(item)) {
            onShowing(item);
            notifyListeners(new ListenerInvoker() {
                @Override
                public void invoke(Listener callback) {
                    dispatchShown(callback, item);
                }
            });
        }
    }

    @Override
    public void onRewarded(final LineItem item) {
        if (isCurrentItem(item)) {
            notifyListeners(new ListenerInvoker() {
                @Override
                public void invoke(Listener callback) {
                    dispatchRewarded(callback, item);
                }
            });
        }
    }

    @Override
    public void onDismissed(final LineItem item) {
        if (isCurrentItem(item)) {
            showing = false;
            notifyListeners(new ListenerInvoker() {
                @Override
                public void invoke(Listener callback) {
                    dispatchDismissed(callback, item);
                }
            });
        }
    }

    @Override
    public void onShowFailed(LineItem item, int errorCode, final String message) {
        if (isCurrentItem(item) || isShowingFor(item)) {
            markShowFailed(item, message);
        }
    }

    public void fireShowFailed(final String message) {
        // Skips the current-item check, always notifying with a nil item of this placement's ad
        // type.
        markShowFailed(LineItem.nil(getAdType()), message);
    }

    private void markShowFailed(final LineItem item, final String message) {
        showing = false;
        notifyListeners(new ListenerInvoker() {
            @Override
            public void invoke(Listener callback) {
                dispatchShowFailed(callback, item, message);
            }
        });
    }

    @Override
    public void onItemConsumed(LineItem item) {
        if (isCurrentItem(item)) {
            showing = false;
            // Consumption counts as success: the backoff restarts and a refresh request naming the
            // consumed item is posted at once.
            retryBackoff.reset();
            scheduleFetch(WaterfallRequest.refresh(item.getWaterfallId(), item.getId()), 0);
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallSid, int errorCode, String message) {
        if (fetcher != null && fetcher.getWaterfallId().equals(waterfallSid)) {
            // The delay is read before advance, so the first failure waits 1000 ms and the second
            // 2000 ms.
            scheduleFetch(WaterfallRequest.failed(waterfallSid), getAfterErrorDelay());
            retryBackoff.advance();
        }
    }

    /**
     * Keeps at most one pending request: earlier ones are cancelled even when not ready and
     * nothing new is posted.
     */
    private void scheduleFetch(final WaterfallRequest request, long delayMs) {
        if (pendingFetch != null) {
            sdk.handler.removeCallbacks(pendingFetch);
        }
        sdk.handler.removeCallbacks(refetchTask);
        if (!isReady()) return;

        pendingFetch = new Runnable() {
            @Override
            public void run() {
                // Sends the single request, marks config refreshing, then reruns the fetcher after
                // the refetch delay.
                Future<ServerFacade.FetchResult> future = sdk.server.fetchWaterfalls(Collections.singletonList(request));
                sdk.config.refreshing(fetcher.getWaterfallId());
                future.then(new WaterfallFetchCallback());
                sdk.handler.postDelayed(refetchTask, getRefetchDelay());
            }
        };

        sdk.handler.postDelayed(pendingFetch, delayMs);
    }

    public long getAfterErrorDelay() {
        return retryBackoff.getInterval();
    }

    public long getRefetchDelay() {
        return DEFAULT_REFRESH_DELAY_MS;
    }

    private final Runnable refetchTask = new Runnable() {
        @Override
        public void run() {
            fetcher.fetch();
        }
    };

    private Runnable pendingFetch;

    /**
     * Both paths mark the waterfall ready, so a failed request does not leave config refreshing.
     */
    class WaterfallFetchCallback extends Step<ServerFacade.FetchResult, Void> {

        private WaterfallFetchCallback() {}

        @Override
        public Result<Void> map(ServerFacade.FetchResult value) {
            sdk.config.ready(fetcher.getWaterfallId());
            return successVoid();
        }

        @Override
        public Result<Void> recover(Exception exception) {
            sdk.config.ready(fetcher.getWaterfallId());
            return noResult();
        }
    }

    protected void onShowing(final LineItem item) {

    }

    protected abstract void dispatchDismissed(Listener listener, LineItem item);
    protected abstract void dispatchShowFailed(Listener listener, LineItem item, String message);
    protected abstract void dispatchRewarded(Listener listener, LineItem item);
    protected abstract void dispatchShown(Listener listener, LineItem item);
    protected abstract void dispatchExpired(Listener listener, LineItem item);
    protected abstract void dispatchFetched(Listener listener, LineItem item);

    abstract class ListenerInvoker {
        public abstract void invoke(Listener listener);
    }
}
