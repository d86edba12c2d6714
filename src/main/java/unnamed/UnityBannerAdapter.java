/*
 * Loads Unity 320x50 banners into a static cache that all instances share, keyed by line item, and
 * later shows a cached banner inside the host's container. fetch posts loadOp to the main thread,
 * where it creates and loads a BannerView; onBannerLoaded stores the view in adCache, destroys any
 * banner it displaced, and reports ready. show takes a banner from the cache, makes this adapter
 * its listener, and hands it to the container, which reports back through onShown. destroy
 * releases only the banner this instance showed.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

final class UnityBannerAdapter implements BannerAdapter, BannerView.IListener, AdViewContainer.AdShowListener {

    static final AdapterFactory FACTORY = new AdapterFactory() {
        @Override
        public BannerAdapter create(LineItem lineItem, AdDependencies context) {
            return new UnityBannerAdapter(lineItem, context);
        }
    };

    /**
     * Static, so a banner loaded by one adapter instance can be shown by another instance for the
     * same line item.
     */
    private static final AdStorage<BannerView> adCache = new AdStorage<BannerView>();
    private static final UnityBannerSize BANNER_SIZE = new UnityBannerSize(320, 50);

    private final LineItem lineItem;
    private final AdDependencies context;

    private volatile AdapterCallback showListener;
    private volatile ItemListener fetchListener;

    /**
     * Set only in show and used by destroy; stays null if show found no cached banner.
     */
    private BannerView banner;

    private UnityBannerAdapter(LineItem lineItem, AdDependencies context) {
        this.lineItem = lineItem;
        this.context = context;
    }

    @Override
    public void fetch(ItemListener listener) {
        this.fetchListener = listener;
        context.mainHandler.post(loadOp);
    }

    private final Runnable loadOp = new Runnable() {
        @Override
        public void run() {
            Activity activity = context.contextReference.getActivity();
            if (activity == null) {
                fetchListener.itemNoFill();
            } else {
                // A fresh view is created on each load; it is reachable only through its listener
                // callbacks until onBannerLoaded caches it.
                BannerView banner = new BannerView(activity, lineItem.getPlacementId(), BANNER_SIZE);
                banner.setListener(UnityBannerAdapter.this);
                banner.load();
            }
        }
    };

    @Override
    public void show(final AdViewContainer adView, AdapterCallback listener) {
        this.showListener = listener;
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null result means no banner has loaded for this line item, and the show fails.
                UnityBannerAdapter.this.banner = adCache.dequeueAd(lineItem);
                if (UnityBannerAdapter.this.banner != null) {
                    // The listener is reset because the cached banner may have been loaded by
                    // another instance, which would otherwise still receive its click events.
                    UnityBannerAdapter.this.banner.setListener(UnityBannerAdapter.this);
                    adView.showAd(UnityBannerAdapter.this.banner, AdViewContainer.BannerSize.BannerDefault, UnityBannerAdapter.this);
                } else {
                    showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "Unity has no loaded banner");
                }
            }
        });
    }

    @Override
    public void onBannerLoaded(BannerView banner) {
        // swapAd returns the previously cached banner, if any; that banner is destroyed so that
        // only one loaded view per line item is kept.
        BannerView old = adCache.swapAd(lineItem, banner);
        if (old != null){
            old.destroy();
        }
        fetchListener.itemReady();
    }

    @Override
    public void onBannerClick(BannerView banner) {
        if (showListener != null) {
            showListener.bannerClicked();
        }
    }

    @Override
    public void onBannerFailedToLoad(BannerView banner, BannerErrorInfo errorInfo) {
        // NO_FILL is reported as no fill; every other Unity code is reported as an internal error
        // that carries Unity's code and message.
        if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
            fetchListener.itemNoFill();
        } else {
            fetchListener.itemFailed(
                    ErrorCodes.PLUGIN_INTERNAL_ERROR,
                    String.format("Unity errorCode: %s, errorMessage: %s", errorInfo.errorCode.toString(), errorInfo.errorMessage)
            );
        }
    }

    @Override
    public void onBannerLeftApplication(BannerView banner) {
    }

    @Override
    public void onShown(View view) {
        // Reports the view's width and height at the moment the container shows it.
        showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void destroy() {
        if (banner != null) banner.destroy();
    }
}
