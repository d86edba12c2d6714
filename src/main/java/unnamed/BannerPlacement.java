/*
 * Adapts AdPlacement to banners. Only show events reach listeners, carrying the banner size from
 * the handler; every other notify hook is empty. Each show of the current item re-arms a refresh
 * timer for the configured banner interval. When it fires, a refresh waterfall request naming the
 * shown item is sent. On success the handler is prepared for a refetch and the fetcher runs again.
 */
package unnamed;

import by.pellevan.med.async.Result;
import by.pellevan.med.common.ServerFacade;

import java.util.Collections;

public final class BannerPlacement extends AdPlacement<BannerListener> {
    /**
     * The same handler given to the superclass as owner, kept with its own type for its banner
     * size and refetch calls.
     */
    private final BannerAdHandler refetcher;
    private String currentItemId;

    public BannerPlacement(BannerAdHandler refetcher, SdkContext sdk) {
        super(refetcher, sdk);
        this.refetcher = refetcher;
    }

    @Override
    protected void dispatchDismissed(BannerListener callback, LineItem item) {
        notifyDismissed(callback, item);
    }

    @Override
    protected void dispatchShowFailed(BannerListener callback, LineItem item, String message) {
        notifyShowFailed(callback, item, message);
    }

    @Override
    protected void dispatchRewarded(BannerListener callback, LineItem item) {
        notifyRewarded(callback, item);
    }

    @Override
    protected void dispatchShown(BannerListener callback, LineItem item) {
        notifyBannerShown(callback, item);
    }

    @Override
    protected void dispatchExpired(BannerListener callback, LineItem item) {
        notifyExpired(callback, item);
    }

    @Override
    protected void dispatchFetched(BannerListener callback, LineItem item) {
        notifyFetched(callback, item);
    }

    @Override
    protected void onShowing(LineItem item) {
        long refreshDelay = sdk.config.getBannerRefreshIntervalMillis();
        currentItemId = item.getId();
        // The earlier timer is removed first, so only one refresh is pending and it counts from
        // the latest show.
        sdk.handler.removeCallbacks(refreshTask);
        sdk.handler.postDelayed(refreshTask, refreshDelay);
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            WaterfallRequest request = WaterfallRequest.refresh(fetcher.getWaterfallId(), currentItemId);
            // The handler and fetcher are touched only when this request succeeds, since only a
            // map step is attached.
            sdk.server.fetchWaterfalls(Collections.singletonList(request))
                    .then(new Step<ServerFacade.FetchResult, Void>() {
                        @Override
                        public Result<Void> map(ServerFacade.FetchResult fetchResult) {
                            refetcher.prepareRefetch();
                            fetcher.fetch();
                            return successVoid();
                        }
                    });
        }
    };

    protected void notifyBannerShown(BannerListener callback, LineItem item) {
        Size size = refetcher.getBannerSize();
        callback.onBannerShown(item, size.width, size.height);
    }

    /**
     * These notify methods are empty, so banner listeners hear nothing of dismissal, show failure,
     * reward, expiry or fetch.
     */
    protected void notifyDismissed(BannerListener listener, LineItem item){}

    protected void notifyShowFailed(BannerListener listener, LineItem item, String message){}

    protected void notifyRewarded(BannerListener listener, LineItem item){}

    protected void notifyExpired(BannerListener listener, LineItem item){}

    protected void notifyFetched(BannerListener listener, LineItem item){}
}
