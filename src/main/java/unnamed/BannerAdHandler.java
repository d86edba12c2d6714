/*
 * Drives a single banner slot through fetch, ready, show and reset, holding one BannerItem at a
 * time. fetch builds the adapter from a line item and holds its network fetch until connectivity
 * allows; item events from the bus for that same item then mark it ready or tear it down. A show
 * request is remembered in showRequested, so an ad that becomes ready later is shown then, and
 * drawing waits until the app is in the foreground. The ad view and its overlay container outlive
 * single adapters, and the container is rebuilt when the activity changes.
 */
package unnamed;

import android.app.Activity;

import by.pellevan.med.AdType;
import by.pellevan.med.BannerPosition;

import java.lang.ref.WeakReference;

public class BannerAdHandler extends AdEventBus.AdEventListener implements AdUnit {

    /**
     * True from a successful fetch until reset or prepareRefetch; together with ready it makes a
     * second fetch throw.
     */
    private boolean busy = false;
    /**
     * Set by onItemReady for the current item; volatile, so a read in canShowAd sees writes made
     * on another thread.
     */
    private volatile boolean ready = false;
    /**
     * Survives reset, so a show() issued before the ad is ready takes effect when onItemReady
     * arrives; only hide clears it.
     */
    private boolean showRequested = false;

    private BannerPosition position = BannerPosition.BottomCenter;
    private volatile BannerItem adapter;
    /**
     * The adapter last drawn into adView; lets showTask skip re-showing the same adapter while
     * still making the container visible.
     */
    private BannerItem shownAdapter;
    private final AdEventBus eventBus;
    private final SdkContext services;
    private WeakReference<Activity> activityRef;
    private DefaultAdView adView;
    private BannerContainer bannerContainer;

    /**
     * Queued through connectivity, so the fetch runs once a connection exists; it rechecks the
     * field because reset may have cleared it while it waited.
     */
    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.fetch();
            } else {
                services.serverLog.logError(ErrorCodes.ILLEGAL_STATE, "BannerWaterfall adapter is null in _fetchOp");
            }
        }
    };

    /**
     * Queued through lifecycle to run in the foreground; it relies on attachBannerView having
     * created bannerContainer and adView, which show does before queuing it.
     */
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            if (adapter == null) {
                services.serverLog.logError(ErrorCodes.ILLEGAL_STATE, "BannerWaterfall adapter is null in _showOp");
                return;
            }
            if (adapter != shownAdapter) {
                shownAdapter = adapter;
                adapter.show(adView);
            }
            bannerContainer.setVisibility(true);
        }
    };

    public BannerAdHandler(AdEventBus eventBus, SdkContext services) {
        this.eventBus = eventBus;
        this.services = services;
        // Registers for item events from the bus; each callback below filters them by item id.
        this.eventBus.addListener(AdEventBus.PRIORITY_CLEANUP, this);
    }

    @Override
    public AdType getAdType() {
        return AdType.Banner;
    }

    @Override
    public void reset() {
        // State is cleared before the old adapter is dismissed, so any item event raised during
        // dismiss no longer matches and does not re-enter reset.
        BannerItem oldAdapter = adapter;
        adapter = null;
        ready = false;
        busy = false;
        // Cancels a fetch or show still waiting, so neither can act on a later adapter.
        services.connectivity.forget(fetchTask);
        services.lifecycle.forget(showTask);
        if (oldAdapter != null) {
            oldAdapter.dismiss();
        }
    }

    @Override
    public void fetch(LineItem item) {
        // Callers check isBusy and canShowAd first; a banner that is loading or ready makes a new
        // fetch throw.
        if (ready || busy) throw new IllegalStateException("Banner handler is already busy");
        // Discards any earlier adapter, such as one left in place after prepareRefetch.
        reset();
        adapter = BannerItem.fromLineItem(item, services, eventBus);
        // No plugin for the item's network: the error goes out on the bus with busy still false,
        // and since adapter is null this handler's own onItemError ignores it.
        if (adapter == null) {
            eventBus.emitItemError(item, ErrorCodes.MISSING_PLUGIN, String.format("Failed to create banner plugin for %s", item.getNetwork().toString()));
            return;
        }
        busy = true;
        services.connectivity.runWhenConnected(fetchTask);
    }

    private void attachBannerView() {
        // A different activity gets a new overlay, and the shown banner's frame moves into it.
        if (isActivityChanged()) {
            // Dropping the old container makes the branch below build a new one.
            bannerContainer = null;
        }

        // Held weakly so the handler does not keep a finished activity alive; the next call
        // compares against it.
        activityRef = services.contextReference.getWeakActivity();

        if (bannerContainer == null) {
            bannerContainer = new BannerContainer(services.contextReference.getActivity(), position, services.mainHandler);
            if (adView != null) bannerContainer.setView(adView);
        } else {
            // Same activity: only the position is updated, picking up a value set by
            // show(BannerPosition).
            bannerContainer.setPosition(position);
        }

        // The ad view is created once and reused for every later adapter.
        if (adView == null) {
            adView = new DefaultAdView(services.contextReference, services.mainHandler);
            bannerContainer.setView(adView);
        }
    }

    private boolean isActivityChanged() {
        // A cleared reference counts as changed, since get() then returns null, unless the current
        // activity is also null.
        return activityRef == null || activityRef.get() != services.contextReference.getActivity();
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public boolean canShowAd() {
        return ready;
    }

    @Override
    public void show() {
        // Recorded even when nothing is ready, so onItemReady can replay the request.
        showRequested = true;
        if (canShowAd()) {
            attachBannerView();
            services.lifecycle.runWhenForeground(showTask);
        }
    }

    /**
     * Stored before showing, so the position also applies to a replayed show after onItemReady.
     */
    public void show(BannerPosition pos) {
        position = pos;
        show();
    }

    /**
     * Only hides the container; the adapter stays loaded and ready, so a later show() makes it
     * visible again without re-showing it.
     */
    public void hide() {
        showRequested = false;
        if (bannerContainer != null) {
            bannerContainer.setVisibility(false);
        }
    }

    // ===== Waterfall Events

    @Override
    public void onItemReady(LineItem item) {
        if (!matchesCurrentItem(item)) return;
        // Set before calling show so that canShowAd passes.
        ready = true;
        if (showRequested) {
            show();
        }
    }

    @Override
    public void onItemError(LineItem item, int code, String message) {
        if (!matchesCurrentItem(item)) return;
        // Error, no fill, expiry and consumption of the current item all end the same way: the
        // adapter is dismissed and the handler is free for the next fetch.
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
        reset();
    }

    private boolean matchesCurrentItem(LineItem item) {
        // An id match against the live adapter; with no adapter every event is ignored.
        return adapter != null && item.getId().equals(adapter.getItemId());
    }

    @Override
    public boolean isCurrentLineItem(LineItem item) {
        return matchesCurrentItem(item);
    }

    public Size getBannerSize() {
        BannerItem currentAdapter = adapter;
        // Reads the volatile field once so a concurrent reset cannot null it between the check and
        // the call.
        return currentAdapter == null ? Size.nil : currentAdapter.getBannerSize();
    }

    /**
     * Frees the handler for another fetch while leaving the adapter in place and on screen; the
     * next fetch's reset dismisses it.
     */
    public void prepareRefetch() {
        ready = false;
        busy = false;
    }
}
