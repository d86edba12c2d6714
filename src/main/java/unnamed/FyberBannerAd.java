/*
 * Loads and displays banner ads through the Inneractive SDK for one line item. fetch either
 * reports ready straight from the static cache or requests a new spot, and that spot's success
 * callback stores it in the cache. show, run on the main handler, takes a spot out of the cache,
 * binds it into a new RelativeLayout and hands that layout to the container. Because the cache is
 * static, the spot shown may have been loaded by another instance with the same line item. Clicks
 * and the shown size are reported to the callback given to show.
 */
package unnamed;

import android.view.View;
import android.widget.RelativeLayout;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

/**
 * Banner adapter built on the Inneractive SDK. Loaded spots are kept in a static cache shared per
 * line item.
 */
public class FyberBannerAd implements BannerAdapter, InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener, AdViewContainer.AdShowListener {
    /**
     * Method reference to the private constructor; other classes obtain adapters only through this
     * factory.
     */
    static final AdapterFactory factory = FyberBannerAd::new;
    /**
     * Shared by every instance and keyed by line item; request success fills it and show empties
     * it.
     */
    private static final AdStorage<InneractiveAdSpot> adCache = new AdStorage<>();

    private final AdDependencies environment;
    private final LineItem placement;
    /**
     * volatile, so the listener set in fetch is visible to whichever thread delivers the request
     * callbacks.
     */
    private volatile ItemListener loadListener;
    /**
     * Set only inside show's posted runnable, to the spot taken from the cache; destroy releases
     * it.
     */
    private InneractiveAdSpot spot;
    /**
     * Set by show before its runnable is posted; the click and shown handlers rely on show having
     * run first.
     */
    private volatile AdapterCallback showListener;

    private FyberBannerAd(LineItem placement, AdDependencies environment) {
        this.placement = placement;
        this.environment = environment;
    }

    //
    // BannerAdapter implementation
    //

    @Override
    public void fetch(ItemListener listener) {
        this.loadListener = listener;
        // An already cached spot is reported ready at once. Otherwise the request is made on the
        // calling thread.
        if (adCache.hasAd(placement)) {
            // No spot is created in this branch, so no request callback follows for this fetch.
            this.loadListener.itemReady();
        } else {
            InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
            spot.setMediationName("AdBridge");
            spot.setMediationVersion(SdkConstants.SDK_CANONICAL_VERSION);
            InneractiveAdViewUnitController controller = new InneractiveAdViewUnitController();
            // A view unit controller is attached so that show can later bind the spot into a view.
            spot.addUnitController(controller);
            // The request targets the line item's placement id, and its result comes back through
            // the listener attached next.
            InneractiveAdRequest request = new InneractiveAdRequest(this.placement.getPlacementId());
            // The listener is attached before requestAd is called, so the spot already has it for
            // any result it reports.
            spot.setRequestListener(this);
            spot.requestAd(request);
        }
    }

    @Override
    public void show(AdViewContainer adView, AdapterCallback callback) {
        // Stored before posting, so the runnable and the later view events find the callback.
        this.showListener = callback;

        this.environment.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spot is taken out of the cache when shown. An empty cache makes the show
                // fail.
                FyberBannerAd.this.spot = adCache.dequeueAd(FyberBannerAd.this.placement);
                if (FyberBannerAd.this.spot == null) {
                    showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "FyberBanner has no loaded ads");
                } else {
                    // The layout is built with the activity current when the runnable runs; the
                    // spot is bound into it before it goes to the container.
                    RelativeLayout contentView = new RelativeLayout(environment.contextReference.getActivity());
                    // The cast relies on the view unit controller attached in fetch being the
                    // selected one.
                    InneractiveAdViewUnitController controller = (InneractiveAdViewUnitController) spot.getSelectedUnitController();
                    // This instance receives the spot's view events and forwards clicks to
                    // showListener.
                    controller.setEventsListener(FyberBannerAd.this);
                    controller.bindView(contentView);
                    // Passing this as the show listener is what lets onShown report the view's
                    // size.
                    adView.showAd(contentView, AdViewContainer.BannerSize.BannerDefault, FyberBannerAd.this);
                }
            }
        });
    }

    //
    // InneractiveAdSpot.RequestListener implementation
    //

    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot ad) {
        // The newest spot replaces any older cached spot for this line item, and the older one is
        // destroyed.
        InneractiveAdSpot prev = this.adCache.swapAd(this.placement, ad);
        if (prev != null) {
            prev.destroy();
        }
        // Ready is reported only after caching, so a show that follows can dequeue the spot.
        this.loadListener.itemReady();
    }

    public void onInneractiveFailedAdRequest(InneractiveAdSpot ad, InneractiveErrorCode errorCode) {
        // The failed spot is destroyed before reporting. NO_FILL is reported as no fill; other
        // codes are mapped.
        ad.destroy();
        if (errorCode == InneractiveErrorCode.NO_FILL) {
            this.loadListener.itemNoFill();
        } else {
            // FyberPlugin.mapError gives the canonical code, and the SDK code's own text is the
            // description.
            this.loadListener.itemFailed(FyberPlugin.mapError(errorCode), errorCode.toString());
        }
    }

    //
    // InneractiveAdViewEventsListener implementation
    //

    @Override
    public void onAdImpression(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdClicked(InneractiveAdSpot adSpot) {
        // Relies on show having set showListener before any click.
        this.showListener.bannerClicked();
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError adDisplayError) {

    }

    @Override
    public void onAdExpanded(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdResized(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot adSpot) {

    }

    //
    // AdViewContainer.AdShowListener implementation
    //

    @Override
    public void onShown(View view) {
        // The size reported is the view's width and height at the moment it is shown.
        this.showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    /**
     * Only the spot taken by show is destroyed; spots still in the static cache stay available to
     * other instances.
     */
    @Override
    public void destroy() {
        // spot is null unless show found one in the cache.
        if (this.spot != null) this.spot.destroy();
    }
}
