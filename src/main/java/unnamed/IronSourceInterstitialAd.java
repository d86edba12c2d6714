/*
 * Adapts IronSource demand-only interstitials. fetch registers this object with IronSourceBridge
 * under the placement id and asks the bridge to load, passing the ad markup for RTB items. Bridge
 * events arrive through the InterstitialListener methods and go to the ItemListener, or to the
 * show callback once show has been called. The registration is removed when a load fails, when a
 * show fails, and when show is called before the ad is ready.
 */
package unnamed;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

final class IronSourceInterstitialAd implements InterstitialNetworkAdapter, IronSourceBridge.InterstitialListener {
    static final InterstitialNetworkAdapter.InterstitialAdapterFactory factory = new InterstitialNetworkAdapter.InterstitialAdapterFactory() {
        @Override
        public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies context) {
            return new IronSourceInterstitialAd(lineItem);
        }
    };

    private final LineItem lineItem;

    /**
     * Volatile, so values written by fetch and show are seen by bridge callbacks on any thread.
     */
    private volatile InterstitialNetworkAdapter.InterstitialCallback showListener;
    private volatile ItemListener loadListener;

    private IronSourceInterstitialAd(LineItem lineItem) {
        this.lineItem = lineItem;
    }

    @Override
    public void fetch(ItemListener loadListener) {
        this.loadListener = loadListener;
        // The registration must be in place before the load call, so that ready or failed events
        // for this placement reach this object.
        IronSourceBridge.addInterstitialListener(lineItem.getPlacementId(), this);

        // An item with ad markup is loaded with that markup; any other item is loaded by placement
        // id only.
        if (lineItem.isRtbLineItem()) {
            IronSourceBridge.loadInterstitialWithAdm(lineItem.getPlacementId(), lineItem.getAdm());
        } else {
            IronSourceBridge.loadInterstitial(lineItem.getPlacementId());
        }
    }

    @Override
    public void show(InterstitialNetworkAdapter.InterstitialCallback listener) {
        this.showListener = listener;

        // Readiness is asked of the IronSource SDK directly, by placement id.
        if (IronSource.isISDemandOnlyInterstitialReady(lineItem.getPlacementId())) {
            this.showListener.interstitialShowRequested();
            IronSourceBridge.showInterstitial(lineItem.getPlacementId());
        } else {
            // The registration is dropped before the failure is reported, so later bridge events
            // for this placement no longer reach this adapter.
            removeListener();

            final String message = String.format(
                    "IronSource plugin for %s is not ready",
                    lineItem.toString()
            );
            this.showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, message);
        }
    }

    public void removeListener() {
        IronSourceBridge.removeInterstitialListener(lineItem.getPlacementId(), this);
    }

    @Override
    public void onInterstitialAdReady() {
        // The registration is kept after a successful load, so that display events can arrive once
        // show is called.
        this.loadListener.itemReady();
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error) {
        removeListener();

        if (IronSourceBridge.isNoFillError(error)) {
            this.loadListener.itemNoFill();
        } else {
            this.loadListener.itemFailed(IronSourceBridge.toCanonicalCode(error),
                    IronSourceBridge.describeError(error));
        }
    }

    @Override
    public void onInterstitialAdOpened() {
        // Display events that arrive before show has set a callback are dropped.
        if (showListener != null) {
            showListener.interstitialShowStarted();
        }
    }

    @Override
    public void onInterstitialAdClosed() {
        if (showListener != null) {
            showListener.interstitialDismissed();
        }
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError error) {
        if (showListener != null) {
            removeListener();
            showListener.interstitialShowFailed(IronSourceBridge.toCanonicalCode(error),
                    IronSourceBridge.describeError(error));
        }
    }

    @Override
    public void onInterstitialAdClicked() {
        if (showListener != null) {
            showListener.interstitialClicked();
        }
    }
}
