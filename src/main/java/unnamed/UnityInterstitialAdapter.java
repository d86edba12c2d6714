/*
 * Adapts Unity interstitials to the mediation interface through UnityPlugin, which keeps placement
 * state and forwards Unity's callbacks to the listener registered for each placement id. fetch
 * registers this adapter and asks the plugin to load; fetch events then arrive through
 * onUnityAdsReady, NoFill, Expired and FetchError. Those fetch events are honoured only until show
 * sets showListener, and show events only after that. Any terminal outcome unregisters the
 * adapter, and finishHandled lets only the first of show error and finish reach the show callback.
 */
package unnamed;

import com.unity3d.ads.UnityAds;

import java.util.concurrent.atomic.AtomicBoolean;

final class UnityInterstitialAdapter implements InterstitialNetworkAdapter, UnityAdsEventListener {

	static final InterstitialAdapterFactory FACTORY = new InterstitialAdapterFactory() {
		@Override
		public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies context) {
			return new UnityInterstitialAdapter(lineItem, context);
		}
	};

    private final AdDependencies context;
    private final LineItem placement;

    /**
     * Shared between onUnityAdsShowError and onUnityAdsFinish; compareAndSet lets only the first
     * of them report.
     */
    private final AtomicBoolean finishHandled = new AtomicBoolean(false);

    private volatile InterstitialCallback showListener;
    private volatile ItemListener fetchListener;

    private UnityInterstitialAdapter(LineItem placement, AdDependencies context) {
        this.context = context;
        this.placement = placement;
    }

    @Override
    public void fetch(ItemListener listener) {
        this.fetchListener = listener;

        // Registration has to come first because loadPlacement can notify synchronously, for
        // example when the cached state is already READY or when init has failed.
        UnityPlugin.addListener(placement.getPlacementId(), this);
	    UnityPlugin.loadPlacement(placement.getPlacementId());
    }

    @Override
    public void show(InterstitialCallback listener) {
        this.showListener = listener;

        // Readiness needs a successful init, an initialized SDK and a cached READY state. Each
        // attempt advances the shared ordinal: a real show sets the impression ordinal and a miss
        // sets the missed-impression ordinal.
        if (UnityPlugin.isPlacementReady(placement.getPlacementId())) {
			UnityPlugin.setOrdinal(context.contextReference.getAppContext());
            showListener.interstitialShowRequested();
            UnityPlugin.show(context.contextReference.getActivity(), placement.getPlacementId());
        } else {
            // A failed show ends this adapter's involvement, so it unregisters before reporting.
            removeListener();
	        UnityPlugin.setMissedImpressionOrdinal(context.contextReference.getAppContext());
	        showListener.interstitialShowFailed(
                    ErrorCodes.PLUGIN_CANT_SHOW_AD,
			        String.format(
					        "Unity %s is not ready to show. Reason: %s",
					        placement.toString(),
					        describePlacementState()
			        )
            );
        }
    }

	/**
	 * Returns diagnostic text for the failure message, such as "!UnityAds.isInitialized()" or the
	 * cached state name, or "null" when no state is cached.
	 */
	private String describePlacementState() {
		return UnityPlugin.getPlacementState(placement.getPlacementId());
	}

    /**
     * The plugin removes the entry only if it still points at this instance, so a newer adapter
     * for the same placement stays registered.
     */
    public void removeListener() {
		UnityPlugin.removeListener(placement.getPlacementId(), this);
    }

    @Override
	public void onUnityAdsClick() {
		if (showListener != null) {
			showListener.interstitialClicked();
		}
	}

	@Override
	public void onUnityAdsExpired() {
		// Expiry matters only while waiting to show; after show it is ignored.
		if (showListener == null) {
			removeListener();
			fetchListener.itemExpired();
		}
	}

	@Override
	public void onUnityAdsReady() {
		if (showListener == null) {
			fetchListener.itemReady();
		}
	}

	@Override
	public void onUnityAdsNoFill() {
		if (showListener == null) {
			removeListener();
			fetchListener.itemNoFill();
		}
	}

	@Override
	public void onUnityAdsFetchError(String message) {
		if (showListener == null) {
			removeListener();
			fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, message);
		}
	}

	@Override
	public void onUnityAdsShowError(UnityAds.UnityAdsError error, String message) {
		if (showListener != null) {
            // Exits if finish or an earlier show error has already been reported.
            if (!finishHandled.compareAndSet(false, true)){
                return;
            }

			removeListener();
			String reason = String.format("%s: %s", error.toString(), message);
			showListener.interstitialShowFailed(UnityPlugin.toErrorCode(error), reason);
		}
	}

	@Override
	public void onUnityAdsStart() {
		if (showListener != null) {
			showListener.interstitialShowStarted();
		}
	}

	@Override
	public void onUnityAdsFinish(UnityAds.FinishState state) {
		if (showListener == null) {
			return;
		}

        if (!finishHandled.compareAndSet(false, true)){
            return;
        }

		// Every result unregisters this instance, as the show is over. SKIPPED and COMPLETED both
		// just dismiss.
		removeListener();
		switch (state) {
			case SKIPPED:
			case COMPLETED:
                showListener.interstitialDismissed();
				break;
			case ERROR:
				showListener.interstitialShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "UnityAds.FinishState " + state.toString());
				break;
			default:
				// Reached for any FinishState value other than the three handled above.
				throw new IllegalStateException(String.format("Unknown UnityAds.FinishState %s", state.toString()));
		}
	}
}
