/*
 * Adapts a fullscreen ad from the Inneractive SDK to the mediation interstitial interface. fetch
 * requests a spot, and the request callbacks store the loaded spot in a static cache under the
 * line item, so any adapter instance for that line item can show it later. show takes the spot out
 * of the cache, makes this object the events and video-content listener, and opens it on the
 * current activity. Load results go to the ItemListener given to fetch, and display events go to
 * the callback given to show.
 */
package unnamed;

import android.app.Activity;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

class FyberInterstitialAd implements InterstitialNetworkAdapter, InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, VideoContentListener {
    /**
     * Factory handed to the network registry through FyberPlugin.register; each call builds a
     * fresh adapter bound to one line item and the shared dependencies.
     */
    static final InterstitialNetworkAdapter.InterstitialAdapterFactory factory = new InterstitialNetworkAdapter.InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies context) {
            return new FyberInterstitialAd(lineItem, context);
        }
    };

    /**
     * Static, so every instance of this class shares it: a spot loaded by one adapter can be shown
     * by another one created for the same line item.
     */
    private static final AdStorage<InneractiveAdSpot> spotCache = new AdStorage<>();

    // data
    private final LineItem lineItem;
    private final AdDependencies context;

    // ad lifecycle
    private ItemListener loadListener;
    /**
     * Set on each show and read by the fullscreen event callbacks.
     */
    private InterstitialNetworkAdapter.InterstitialCallback showListener;

    private FyberInterstitialAd(LineItem lineItem, AdDependencies context) {
        this.lineItem = lineItem;
        this.context = context;
    }

    @Override
    public void fetch(ItemListener loadListener) {
        this.loadListener = loadListener;

        // If a spot is already cached for this line item, the adapter reports ready at once and
        // makes no new request.
        if (spotCache.hasAd(lineItem)) {
            this.loadListener.itemReady();
            return;
        }

        InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
        spot.setMediationName("AcmeAds");
        spot.setMediationVersion(SdkConstants.SDK_CANONICAL_VERSION);

        // The fullscreen unit controller must be attached before requestAd, because show later
        // gets it back through getSelectedUnitController and casts it to this type.
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();
        spot.addUnitController(controller);
        // The result of requestAd arrives in onInneractiveSuccessfulAdRequest or
        // onInneractiveFailedAdRequest.
        spot.setRequestListener(this);

        InneractiveAdRequest request = new InneractiveAdRequest(lineItem.getPlacementId());
        spot.requestAd(request);
    }

    @Override
    public void show(InterstitialNetworkAdapter.InterstitialCallback showListener) {
        this.showListener = showListener;

        // A ready spot that can't be shown for lack of an activity goes back into the cache.
        final InneractiveAdSpot spot = spotCache.dequeueAd(lineItem);
        final Activity activity = context.contextReference.getActivity();
        // A spot that was dequeued but is not ready is not put back, so it leaves the cache here.
        if (spot == null || !spot.isReady()) {
            this.showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "FyberInterstitial has no loaded ads");
            return;
        }
        if (activity == null) {
            spotCache.swapAd(lineItem, spot);
            this.showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "FyberInterstitial activity is null");
            return;
        }

        // Listeners are attached at show time, not at fetch time, because the cached spot may have
        // been loaded by a different adapter instance.
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) spot.getSelectedUnitController();
        controller.setEventsListener(this);
        // The video content controller sends its events to onProgress, onCompleted and
        // onPlayerError below, and all three are ignored.
        final InneractiveFullscreenVideoContentController videoController = new InneractiveFullscreenVideoContentController();
        videoController.setEventsListener(this);
        controller.addContentController(videoController);

        // The caller is told the show was requested before controller.show runs, so this comes
        // before any impression or error event.
        this.showListener.interstitialShowRequested();
        controller.show(activity);
    }

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // swapAd stores the new spot and returns the spot it replaced, which is destroyed here.
        // The cache therefore keeps only the newest spot for this line item.
        final InneractiveAdSpot oldSpot = spotCache.swapAd(lineItem, inneractiveAdSpot);
        if (oldSpot != null) {
            oldSpot.destroy();
        }

        this.loadListener.itemReady();
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
        // A failed spot is destroyed and never cached. NO_FILL is reported as no-fill; any other
        // code goes through FyberPlugin.mapError, with the code's name as the message.
        inneractiveAdSpot.destroy();

        if (inneractiveErrorCode == InneractiveErrorCode.NO_FILL) {
            loadListener.itemNoFill();
        } else {
            loadListener.itemFailed(FyberPlugin.mapError(inneractiveErrorCode), inneractiveErrorCode.toString());
        }
    }

    @Override
    public void onAdImpression(InneractiveAdSpot adSpot) {
        // The SDK's impression event counts as the start of the show.
        showListener.interstitialShowStarted();
    }

    @Override
    public void onAdClicked(InneractiveAdSpot adSpot) {
        showListener.interstitialClicked();
    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error) {
        // A display error is reported as a show failure and carries the SDK's message.
        showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, error.getMessage());
    }

    @Override
    public void onAdDismissed(final InneractiveAdSpot adSpot) {
        showListener.interstitialDismissed();

        // The spot is not destroyed at once. Destruction is posted to the main handler 10 * 1000 =
        // 10,000 ms after the dismissal has been reported.
        context.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adSpot.destroy();
            }
        }, 10 * 1000);
    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {
        // blackhole
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {
        // blackhole
    }

    /**
     * Progress events from the video content controller attached in show.
     */
    @Override
    public void onProgress(int i, int i1) {
        // blackhole
    }

    @Override
    public void onCompleted() {
        // blackhole
    }

    @Deprecated
    @Override
    public void onPlayerError() {
        // blackhole
    }
}
