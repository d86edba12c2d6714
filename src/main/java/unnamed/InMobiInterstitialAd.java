/*
 * Adapts an InMobi interstitial to the mediation interface. fetch, run on the main handler,
 * creates an InMobiInterstitial for the current activity with this object as its listener, then
 * loads it. The ad is kept in a field, not a shared cache, so only the adapter that fetched it can
 * show it. show, also on the main handler, checks isReady and then calls show. SDK events go to
 * the ItemListener from fetch and the InterstitialCallback from show, and display events are also
 * logged.
 */
package unnamed;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

class InMobiInterstitialAd extends InterstitialAdEventListener implements InterstitialNetworkAdapter {
    static final InterstitialNetworkAdapter.InterstitialAdapterFactory factory = new InterstitialNetworkAdapter.InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies context) {
            return new InMobiInterstitialAd(lineItem, context);
        }
    };

    private final LineItem lineItem;
    private final AdDependencies context;

    /**
     * Replaced on every fetch that gets past its checks, and null until the first such fetch. show
     * reads it to decide whether it can display.
     */
    private InMobiInterstitial interstitial;
    private ItemListener loadListener;
    private InterstitialCallback showListener;

    private InMobiInterstitialAd(LineItem lineItem, AdDependencies context) {
        this.lineItem = lineItem;
        this.context = context;
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        // Only signals readiness, since the loaded ad is already held in the interstitial field.
        loadListener.itemReady();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus status) {
        // Same handling as the banner: NO_FILL is no-fill, and every other status goes through
        // InMobiPlugin.mapError with the code and SDK message as text.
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
    public void onAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        showListener.interstitialClicked();
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial ad) {
        // Each display event is logged against the line item before it is forwarded.
        context.log.logEvent(lineItem, "InMobiInterstitialPlugin.onAdDisplayed");
        showListener.interstitialShowStarted();
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial ad) {
        context.log.logEvent(lineItem, "InMobiInterstitialPlugin.onAdDisplayFailed");
        showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "Inmobi interstitial failed");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial ad) {
        context.log.logEvent(lineItem, "InMobiInterstitialPlugin.onAdDismissed");
        showListener.interstitialDismissed();
    }

    @Override
    public void fetch(final ItemListener loadedListener) {
        this.loadListener = loadedListener;

        // All SDK work runs on the main handler, so itemFailed or the later load callbacks reach
        // the listener from there.
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = context.contextReference.getActivity();
                // A missing activity fails the item with ILLEGAL_STATE, whereas the banner adapter
                // reports no-fill in this case.
                if (activity == null) {
                    loadedListener.itemFailed(ErrorCodes.ILLEGAL_STATE, "Activity is null");
                    return;
                }

                // A placement id that is not a number fails the item, as the banner's load does.
                long placementId;
                try {
                    placementId = InMobiPlugin.parsePlacementId(lineItem);
                } catch (NumberFormatException e) {
                    loadedListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
                    return;
                }

                // Passing this object as the listener is what routes onAdLoadSucceeded and
                // onAdLoadFailed back to loadListener.
                interstitial = new InMobiInterstitial(
                        activity,
                        placementId,
                        InMobiInterstitialAd.this
                );
                // Attaches the shared tracking extras to the request before load is called.
                interstitial.setExtras(InMobiPlugin.createTrackingParams());
                interstitial.load();
            }
        });
    }

    @Override
    public void show(InterstitialCallback shownListener) {
        this.showListener = shownListener;
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The message tells the two cases apart: "InMobiInterstitial is null" if no fetch
                // has created an ad, and "InMobiInterstitial is not ready" if an ad exists but is
                // not ready.
                if (interstitial == null || !interstitial.isReady()) {
                    showListener.interstitialShowFailed(
                            ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            String.format(
                                    "InMobiInterstitial is %s",
                                    interstitial == null ? "null" : "not ready"
                            )
                    );
                    return;
                }

                // The caller hears that the show was requested before interstitial.show, so this
                // precedes onAdDisplayed or onAdDisplayFailed.
                showListener.interstitialShowRequested();
                interstitial.show();
            }
        });

    }
}
