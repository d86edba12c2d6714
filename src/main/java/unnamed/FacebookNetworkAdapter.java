/*
 * Initializes Facebook Audience Network without needing configuration, and keeps advertiser ID
 * collection in step with the privacy manager's consent.
 */
package unnamed;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.gson.JsonObject;

final class FacebookNetworkAdapter implements InitAdapter {

	static final InitAdapter.InitAdapterFactory FACTORY = new InitAdapter.InitAdapterFactory() {
		@Override
		public InitAdapter create(AdDependencies adDependencies) {
			return new FacebookNetworkAdapter(adDependencies);
		}
	};

	private final AdDependencies sdkContext;
	private final AdapterConfig config;

	private FacebookNetworkAdapter(AdDependencies sdkContext) {
		this.sdkContext	= sdkContext;

		this.config		= new AdapterConfig.Builder(FacebookPlugin.pluginConfig)
				.needsConfiguration(false)
				.build();
	}

	@Override
	public AdapterConfig getConfig() {
		return config;
	}

	@Override
	public void init(JsonObject config, InitAdapter.Callback initCallback) {
		try {
			// Advertiser ID collection follows canCollectPersonalInfo. The listener is run once
			// right after registration, so current consent is applied before the SDK initializes.
			PrivacyManager.ConsentListener consentListener = new PrivacyManager.ConsentListener() {
				@Override
				public void onConsentChanged() {
					if (sdkContext.privacy.canCollectPersonalInfo()) {
						FacebookSdk.setAdvertiserIDCollectionEnabled(true);
					} else {
						FacebookSdk.setAdvertiserIDCollectionEnabled(false);
					}
				}
			};
			sdkContext.privacy.addConsentListener(consentListener);
			consentListener.onConsentChanged();

			AudienceNetworkAds.initialize(sdkContext.contextReference.getAppContext());
			initCallback.onInitialized();
		} catch (Exception e) {
			initCallback.onError(
					ErrorCodes.PLUGIN_INIT_ERROR,
					"",
					e
			);
		}
	}
}
