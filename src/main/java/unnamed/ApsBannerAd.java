/*
 * Banner adapter that renders a bid held by ApsAdService. fetch loads the stored rendering map
 * into a DTBAdView, and a successful load registers this adapter for expiry. show hands the view
 * to the container and tells the service to drop this render and bid again. SDK creation and show
 * work run on mainHandler.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdView;

public class ApsBannerAd implements
		BannerAdapter, DTBAdBannerListener, ApsAdService.ExpiryListener,
		AdViewContainer.AdShowListener {

	static final BannerAdapter.AdapterFactory FACTORY = new BannerAdapter.AdapterFactory() {
		@Override
		public BannerAdapter create(LineItem lineItem, AdDependencies sdkContext) {
			return new ApsBannerAd(lineItem, sdkContext);
		}
	};

	private final AdDependencies sdkContext;
	private final LineItem lineItem;
	private ItemListener itemCallback;
	private BannerAdapter.AdapterCallback bannerCallback;
	private DTBAdView adView;

	private ApsBannerAd(LineItem lineItem, AdDependencies sdkContext) {
		this.lineItem = lineItem;
		this.sdkContext = sdkContext;
	}

	@Override
	public void fetch(ItemListener callback) {
		this.itemCallback = callback;

		// Without an activity no DTBAdView can be made, so the item is reported as no fill.
		sdkContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = sdkContext.contextReference.getActivity();
				if (activity == null) {
					itemCallback.itemNoFill();
					return;
				}

				adView = new DTBAdView(activity, ApsBannerAd.this);
				adView.fetchAd(ApsAdService.extractRenderData(lineItem));
			}
		});
	}

	@Override
	public void show(final AdViewContainer view, BannerAdapter.AdapterCallback callback) {
		this.bannerCallback = callback;

		sdkContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adView == null) {
					bannerCallback.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "APS banner has no created view");
				} else {
					// The render is consumed before showing and reloaded after, so the shown bid
					// can't be attached to another waterfall and a fresh bid is requested.
					ApsModule.adService.consumeRender(lineItem);
					view.showAd(adView, AdViewContainer.BannerSize.BannerDefault, ApsBannerAd.this);
					ApsModule.adService.reloadRender(lineItem);
				}
			}
		});
	}

	@Override
	public void onAdLoaded(View view) {
		itemCallback.itemReady();
		ApsModule.adService.addExpiryListener(lineItem, this);
	}

	@Override
	public void onAdFailed(View view) {
		itemCallback.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "APS failed to load banner");
	}

	@Override
	public void onAdClicked(View view) {
		bannerCallback.bannerClicked();
	}

	/**
	 * Reports the BannerDefault size for the current activity when there is one, and otherwise the
	 * view's own size.
	 */
	@Override
	public void onShown(View view) {
		Activity activity = sdkContext.contextReference.getActivity();
		int width = view.getWidth();
		int height = view.getHeight();
		if (activity != null) {
			width = AdViewContainer.BannerSize.BannerDefault.getRealWidth(activity);
			height = AdViewContainer.BannerSize.BannerDefault.getRealHeight(activity);
		}
		bannerCallback.bannerShown(width, height);
	}

	@Override
	public void destroy() {
		if (adView != null) adView.destroy();
	}

	@Override
	public void onAdOpen(View view) {
		// nop
	}

	@Override
	public void onAdClosed(View view) {
		// nop
	}

	@Override
	public void onAdLeftApplication(View view) {
		// nop
	}

	@Override
	public void onImpressionFired(View view) {
		// nop
	}

	/**
	 * ApsAdService calls this when the held render times out, or when it was already gone as the
	 * listener was added.
	 */
	@Override
	public void onExpired() {
		itemCallback.itemExpired();
	}
}
