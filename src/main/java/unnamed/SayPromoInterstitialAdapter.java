/*
 * Loads and shows one interstitial placement through SPAdManager's static calls, with this object
 * as the delegate for its events. fetch and show both post to the main handler, where the current
 * activity is looked up. fetch starts an RTB or plain load, and show checks readiness before
 * starting display. Ready and state-change events are filtered by placement id. Before show,
 * delegate events settle the fetch callback; after show they drive the show callback, and the
 * finished flag lets only the first finish count. The delegate is cleared after a no fill during
 * fetch and after a handled finish.
 */
package unnamed;

import android.app.Activity;

import com.saypromo.SPAdManager;
import com.saypromo.SayPromoAdsListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One SayPromo interstitial line item, acting as SayPromo's delegate. Whether showCallback is set
 * decides whether an event belongs to the fetch phase or the show phase.
 */
final class SayPromoInterstitialAdapter implements InterstitialNetworkAdapter, SayPromoAdsListener {

    /**
     * Each create call builds a new adapter for the line item with the shared dependencies.
     */
    static final InterstitialAdapterFactory factory = new InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies context) {
            return new SayPromoInterstitialAdapter(lineItem, context);
        }
    };

    private final AdDependencies context;
    private final LineItem lineItem;

    private SayPromoInterstitialAdapter(LineItem lineItem, AdDependencies context) {
        this.lineItem = lineItem;
        this.context = context;
    }

    /**
     * Set by fetch; while showCallback is still null, delegate events report to it.
     */
    private ItemListener fetchCallback;
    /**
     * Makes a show end at most once, even if SayPromo reports finish more than once.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    @Override
    public void fetch(ItemListener callback) {
        // Stored before posting, so the runnable and any early delegate event can see it.
        fetchCallback = callback;
        // Loading runs on the main handler. An activity missing at that moment counts as no fill,
        // not as an error.
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = context.contextReference.getActivity();

                if (activity == null) {
                    fetchCallback.itemNoFill();
                    return;
                }

                // Read each time the fetch runs, so an app id stored later takes effect on the
                // next fetch.
                String appId = SayPromoPlugin.getAppId();
                // Until SayPromoInitializer has stored an app id, nothing is requested and the
                // fetch fails with -900.
                if (appId != null) {
                    // RTB items load with their adm markup and other items request by placement
                    // id; both pass this adapter as the delegate.
                    if (lineItem.isRtbLineItem())
                        SPAdManager.loadInterstitial(activity, appId, lineItem.getPlacementId(), lineItem.getAdm(), SayPromoInterstitialAdapter.this);
                    else
                        SPAdManager.requestInterstitialWithCustomEventInfo(activity, appId, lineItem.getPlacementId(), SayPromoInterstitialAdapter.this);
                }
                else
                    fetchCallback.itemFailed(ErrorCodes.ILLEGAL_STATE,
                        String.format("SayPromo interstitial can't be fetched. Activity: %s, appId: %s", activity, appId));
            }
        });
    }

    /**
     * Set once show is called and never cleared; from then on, fetch-phase events are ignored.
     */
    private InterstitialCallback showCallback;

    @Override
    public void show(InterstitialCallback callback) {
        // Set before posting, so delegate events that arrive before the runnable runs already
        // count as show phase.
        showCallback = callback;
        // Readiness and the activity are checked on the main handler when the show runs, so a -888
        // failure is also reported asynchronously.
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = context.contextReference.getActivity();
                // Readiness is checked by placement id, but the display call takes only the
                // activity.
                boolean isReady = SPAdManager.isInterstitialReady(lineItem.getPlacementId());
                if (isReady && (activity != null)) {
                    // Show requested is reported before the SDK is told to show, so it comes
                    // before the start event.
                    showCallback.interstitialShowRequested();
                    SPAdManager.showInterstitialWithCustomEventInfo(activity);
                } else
                    showCallback.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD,
                        String.format("SayPromo can't show ad. Is ready: %s, activity: %s", isReady, activity));
            }
        });
    }

    private boolean isSamePlacement(String placementId) {
        // Calls equals on the line item's id, so a null placementId from the SDK gives false.
        return lineItem.getPlacementId().equals(placementId);
    }

    /**
     * Reports ready for this placement only, and only before show has been called.
     */
    @Override
    public void onSayPromoAdsReady(String placementId) {
        if (isSamePlacement(placementId) && showCallback == null)
            fetchCallback.itemReady();
    }

    @Override
    public void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState, SPAdManager.PlacementState newState) {
        // Only NO_FILL for this placement during fetch has an effect, and the delegate is cleared
        // after it is reported. Other state changes are ignored.
        if (isSamePlacement(placementId) && (showCallback == null)) {
            if (newState == SPAdManager.PlacementState.NO_FILL) {
                fetchCallback.itemNoFill();
                SPAdManager.clearInterstitialDelegate();
            }
        }
    }

    @Override
    public void onSayPromoAdsStart(String placementId) {
        // Start is logged with its placement id in either phase, before it is forwarded.
        context.log.logEvent(lineItem, "SayPromoInterstitial.onSayPromoAdsStart " + placementId);
        if (showCallback != null)
            showCallback.interstitialShowStarted();
    }

    @Override
    public void onSayPromoAdsClick(String placementId) {
        if (showCallback != null)
            showCallback.interstitialClicked();
    }

    @Override
    public void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState finishState) {
        context.log.logEvent(lineItem, "SayPromoInterstitial.onSayPromoAdsFinish " + placementId + " " + finishState);
        if (showCallback != null) {
            // Only the first finish is handled. COMPLETED and SKIPPED dismiss, ERROR fails the
            // show, and any other state only clears the delegate.
            if (finished.getAndSet(true))
                return;

            // Example: a COMPLETED finish followed by an ERROR finish gives one dismissal; the
            // second call finds finished already true and returns before this switch.
            switch (finishState) {
                case COMPLETED:
                case SKIPPED:
                    showCallback.interstitialDismissed();
                    break;
                case ERROR:
                    showCallback.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "SPAdManager.FinishState " + finishState);
                    break;
            }
            SPAdManager.clearInterstitialDelegate();
        }
    }

    @Override
    public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String placementId) {
        context.log.logEvent(lineItem, "SayPromoInterstitial.onSayPromoAdsError " + error + " " + placementId);
        // Before show, NO_FILL and INITIALIZE_FAILED count as no fill and other errors as fetch
        // failures. After show, every error is a show failure. With neither callback set, the
        // error is only logged.
        if ((fetchCallback != null) && (showCallback == null)) {
            if ((error == SPAdManager.SayPromoAdsError.NO_FILL) || (error == SPAdManager.SayPromoAdsError.INITIALIZE_FAILED))
                fetchCallback.itemNoFill();
            else
                fetchCallback.itemFailed(SayPromoPlugin.toCanonicalCode(error), SayPromoPlugin.describeError(error));
        } else if (showCallback != null) {
            showCallback.interstitialShowFailed(SayPromoPlugin.toCanonicalCode(error), SayPromoPlugin.describeError(error));
        }
    }
}
