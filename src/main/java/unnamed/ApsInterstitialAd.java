/*
 * Interstitial adapter for a held APS bid. fetch builds a DTBAdInterstitial from the stored
 * rendering map, show plays it, and the SDK listener callbacks drive the service's consume and
 * reload calls. Once show has set interstitialCallback, a failure is treated as a show failure
 * rather than a load failure.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;

final class ApsInterstitialAd implements InterstitialNetworkAdapter,
		DTBAdInterstitialListener, ApsAdService.ExpiryListener {

	static final InterstitialNetworkAdapter.InterstitialAdapterFactory FACTORY = new InterstitialNetworkAdapter.InterstitialAdapterFactory() {
		@Override
		public InterstitialNetworkAdapter create(LineItem lineItem, AdDependencies sdkContext) {
			return new ApsInterstitialAd(lineItem, sdkContext);
		}
	};

	private final AdDependencies sdkContext;
	private final LineItem lineItem;
	private ItemListener itemCallback;
	private InterstitialNetworkAdapter.InterstitialCallback interstitialCallback;
	private DTBAdInterstitial interstitial;

	private ApsInterstitialAd(
			LineItem lineItem,
			AdDependencies sdkContext
	) {
		this.lineItem = lineItem;
		this.sdkContext = sdkContext;
	}

	@Override
	public void fetch(ItemListener callback) {
		this.itemCallback = callback;

		// Runs on mainHandler, and without an activity the item is reported as no fill.
		sdkContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = sdkContext.contextReference.getActivity();
				if (activity == null) {
					itemCallback.itemNoFill();
					return;
				}

				interstitial = new DTBAdInterstitial(activity, ApsInterstitialAd.this);
				interstitial.fetchAd(ApsAdService.extractRenderData(lineItem));
			}
		});
	}

	@Override
	public void show(InterstitialNetworkAdapter.InterstitialCallback listener) {
		this.interstitialCallback = listener;

		sdkContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (interstitial == null) {
					interstitialCallback.interstitialShowFailed(
							ErrorCodes.PLUGIN_CANT_SHOW_AD,
							"APS interstitial has no create ad");
				} else {
					// The show request is reported before interstitial.show is called.
					interstitialCallback.interstitialShowRequested();
					interstitial.show();
				}
			}
		});
	}

	@Override
	public void onAdLoaded(View view) {
		itemCallback.itemReady();
		ApsModule.adService.addExpiryListener(lineItem, this);
	}

	/**
	 * interstitialCallback stays null until show runs, which separates a load failure from a show
	 * failure. On a show failure the render is reloaded so a new bid is fetched.
	 */
	@Override
	public void onAdFailed(View view) {
		if (interstitialCallback == null) {
			itemCallback.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "APS failed to load interstitial");
		} else {
			ApsModule.adService.reloadRender(lineItem);
			interstitialCallback.interstitialShowFailed(
					ErrorCodes.PLUGIN_SHOW_ERROR,
					"APS failed to show interstitial");
		}
	}

	@Override
	public void onAdClicked(View view) {
		interstitialCallback.interstitialClicked();
	}

	/**
	 * Opening consumes the render so no later waterfall can attach it. Closing then reloads it to
	 * fetch a new bid.
	 */
	@Override
	public void onAdOpen(View view) {
		ApsModule.adService.consumeRender(lineItem);
		interstitialCallback.interstitialShowStarted();
	}

	@Override
	public void onAdClosed(View view) {
		ApsModule.adService.reloadRender(lineItem);
		interstitialCallback.interstitialDismissed();
	}

	@Override
	public void onExpired() {
		itemCallback.itemExpired();
	}

	@Override
	public void onAdLeftApplication(View view) {
		// nop
	}

	@Override
	public void onImpressionFired(View view) {
		// nop
	}
}
