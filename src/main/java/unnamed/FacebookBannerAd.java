/*
 * Facebook Audience Network banner adapter with a static cache shared by all instances. fetch
 * reuses a cached banner for the same line item or loads a new AdView on mainHandler, and a
 * successful load swaps it into the cache. show takes the banner out of the cache and points its
 * listener at the showing adapter, so the loading and showing adapters can differ. AdViewHolder
 * forwards SDK events to whichever adapter currently owns the view.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import by.pellevan.med.AdType;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

final class FacebookBannerAd implements BannerAdapter, AdListener, AdViewContainer.AdShowListener {

	static final BannerAdapter.AdapterFactory FACTORY = new BannerAdapter.AdapterFactory() {
		@Override
		public BannerAdapter create(LineItem lineItem, AdDependencies sdkContext) {
			return new FacebookBannerAd(lineItem, sdkContext);
		}
	};

	/**
	 * Shared across adapter instances and keyed by line item. It holds loaded banners that have
	 * not yet been shown.
	 */
	private static final AdStorage<AdViewHolder> adCache = new AdStorage<>();

	private final AdDependencies sdkContext;
	private final LineItem lineItem;
	private volatile ItemListener itemCallback;
	private volatile BannerAdapter.AdapterCallback bannerCallback;
	private AdViewHolder adView;

	private FacebookBannerAd(LineItem lineItem, AdDependencies sdkContext) {
		this.lineItem = lineItem;
		this.sdkContext = sdkContext;
	}

	@Override
	public void fetch(final ItemListener callback) {
		itemCallback = callback;

		// A banner already loaded for this line item counts as ready without a new request.
		if (adCache.hasAd(lineItem)) {
			itemCallback.itemReady();
			return;
		}

		String placementId = lineItem.getPlacementId();
		final String facebookPlacementId;

		// In test mode, a prefix from DebugOverrides is put in front of the placement id.
		if (DebugOverrides.isNetworkInTestMode(AdNetwork.Facebook)) {
			String prefix = DebugOverrides.getFacebookPlacementPrefix(AdType.Banner);
			facebookPlacementId = prefix + placementId;
		} else {
			facebookPlacementId = placementId;
		}

		sdkContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				adView = new AdViewHolder(
						sdkContext.contextReference.getAppContext(),
						facebookPlacementId,
						AdSize.BANNER_HEIGHT_50,
						FacebookBannerAd.this);
				adView.load();
			}
		});
	}

	@Override
	public void show(final AdViewContainer view, BannerAdapter.AdapterCallback callback) {
		this.bannerCallback = callback;

		sdkContext.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The banner is taken out of the cache here. A missing or invalidated banner is
				// reported as a show failure.
				adView = adCache.dequeueAd(lineItem);
				if (adView == null || adView.getAdView().isAdInvalidated()) {
					bannerCallback.bannerShowFailed(
							ErrorCodes.PLUGIN_CANT_SHOW_AD,
							String.format("Facebook Banner is %s", adView == null ? "null" : "invalidated") );
				} else {
					// The listener is moved to this adapter, so clicks reach its bannerCallback
					// even when another adapter loaded the view.
					adView.setListener(FacebookBannerAd.this);
					view.showAd(adView.getAdView(), AdViewContainer.BannerSize.BannerDefault, FacebookBannerAd.this);
				}
			}
		});
	}

	/**
	 * No-fill errors are reported on their own. Other errors are mapped to a code and message by
	 * FacebookPlugin.
	 */
	@Override
	public void onError(Ad ad, AdError adError) {
		if (FacebookPlugin.isNoFillError(adError)) {
			itemCallback.itemNoFill();
		} else {
			itemCallback.itemFailed(
					FacebookPlugin.toErrorCode(adError),
					FacebookPlugin.describeError(adError)
			);
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// The new banner replaces any cached one for the line item, and the replaced banner is
		// destroyed.
		AdViewHolder prev = adCache.swapAd(lineItem, adView);
		if (prev != null) {
			prev.destroy();
		}

		itemCallback.itemReady();
	}

	@Override
	public void onAdClicked(Ad ad) {
		bannerCallback.bannerClicked();
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		// nop
	}

	@Override
	public void onShown(View view) {
		bannerCallback.bannerShown(view.getWidth(), view.getHeight());
	}

	@Override
	public void destroy() {
		// A banner still in the cache is left for the adapter that shows it.
		if (adView != null && adCache.tryGetAd(lineItem) != adView) adView.destroy();
	}

	/**
	 * Wraps an AdView and relays its callbacks to a listener that can change after loading. This
	 * lets a cached banner be handed to the adapter that shows it.
	 */
	static class AdViewHolder implements AdListener {

		private final AdView adView;
		private volatile AdListener listener;

		AdViewHolder(Context context, String placementId, AdSize size, AdListener listener) {
			adView = new AdView(context, placementId, size);
			this.listener = listener;
		}

		void setListener(AdListener listener) {
			this.listener = listener;
		}

		void load() {
			AdView.AdViewLoadConfigBuilder builder = adView.buildLoadAdConfig().withAdListener(this);
			adView.loadAd(builder.build());
		}

		void destroy() {
			adView.destroy();
		}

		AdView getAdView() {
			return adView;
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			listener.onError(ad, adError);
		}

		@Override
		public void onAdLoaded(Ad ad) {
			listener.onAdLoaded(ad);
		}

		@Override
		public void onAdClicked(Ad ad) {
			listener.onAdClicked(ad);
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			listener.onLoggingImpression(ad);
		}
	}
}
