/*
 * Adapts InMobi banners to the mediation banner interface. fetch posts a load to the main handler,
 * and that load builds an InMobiBanner on the current activity. The success callback stores the
 * banner in a static cache under the line item. show, also run on the main handler, takes the
 * banner out of the cache and gives it to the AdViewContainer, which reports display through
 * onShown. Load results go to the ItemListener and display and click events go to the
 * AdapterCallback.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

final class InMobiBannerAd extends BannerAdEventListener implements BannerAdapter, AdViewContainer.AdShowListener {
    static final AdapterFactory factory = new AdapterFactory() {
        @Override
        public BannerAdapter create(LineItem lineItem, AdDependencies context) {
            return new InMobiBannerAd(lineItem, context);
        }
    };

    /**
     * Shared by all instances, so a banner loaded by one adapter can be shown by another one
     * created for the same line item.
     */
    private static final AdStorage<InMobiBanner> bannerCache = new AdStorage<>();

    private final LineItem lineItem;
    private final AdDependencies context;

    private ItemListener loadListener;

    private AdapterCallback showListener;
    /**
     * The banner this adapter is showing, kept so destroy can release it. It stays null until show
     * finds a cached banner.
     */
    private InMobiBanner banner;

    private InMobiBannerAd(LineItem lineItem, AdDependencies context) {
        this.lineItem = lineItem;
        this.context = context;
    }

    @Override
    public void fetch(ItemListener loadedListener) {
        this.loadListener = loadedListener;
        // The load is done on the main handler because it creates a view; the work itself is in
        // loadRunnable.
        context.mainHandler.post(loadRunnable);
    }

    @Override
    public void show(final AdViewContainer container, final AdapterCallback shownListener) {
        this.showListener = shownListener;
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once dequeued, the banner belongs to this adapter. The listener is pointed at
                // this instance because another instance may have loaded it.
                banner = bannerCache.dequeueAd(lineItem);
                if (banner == null) {
                    shownListener.bannerShowFailed(
                            ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            "InMobi has no loaded banner"
                    );
                    return;
                }
                banner.setListener(InMobiBannerAd.this);
                // BannerDefault matches the size used for the layout params at load time.
                container.showAd(banner, AdViewContainer.BannerSize.BannerDefault, InMobiBannerAd.this);
            }
        });
    }

    /**
     * Built once per adapter and posted again on every fetch.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Activity activity = context.contextReference.getActivity();
                // A missing activity is reported as no-fill, not as a failure.
                if (activity == null) {
                    loadListener.itemNoFill();
                    return;
                }

                InMobiBanner banner = new InMobiBanner(activity, InMobiPlugin.parsePlacementId(lineItem));
                banner.setListener(InMobiBannerAd.this);
                // Auto refresh is turned off, so each load yields one banner, which the cache then
                // holds.
                banner.setEnableAutoRefresh(false);
                banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
                banner.setExtras(InMobiPlugin.createTrackingParams());

                // The width and height come from BannerDefault measured against the activity, the
                // same size show later asks the container for.
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        AdViewContainer.BannerSize.BannerDefault.getRealWidth(activity),
                        AdViewContainer.BannerSize.BannerDefault.getRealHeight(activity)
                );
                banner.setLayoutParams(layoutParams);
                banner.load();
            } catch (Exception e) {
                loadListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
            }
        }
    };

    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
        // swapAd returns the banner this one replaces, and that banner is destroyed.
        InMobiBanner oldBanner = bannerCache.swapAd(lineItem, inMobiBanner);
        if (oldBanner != null) {
            oldBanner.destroy();
        }

        loadListener.itemReady();
    }

    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus status) {
        // NO_FILL is reported as no-fill. Other statuses are mapped through InMobiPlugin.mapError,
        // and the message carries the status code and the SDK message.
        if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
            loadListener.itemNoFill();
        } else {
            loadListener.itemFailed(
                    InMobiPlugin.mapError(status),
                    String.format("InMobu %s %s", status.getStatusCode().toString(), status.getMessage())
            );
        }
    }

    @Override
    public void onShown(View view) {
        // Reports the width and height of the shown view, in pixels.
        showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void onAdClicked(InMobiBanner banner, Map<Object, Object> map) {
        showListener.bannerClicked();
    }

    @Override
    public void destroy() {
        // Releases only the banner taken by show. A banner still waiting in the cache is not
        // touched.
        if (banner != null) banner.destroy();
    }
}
