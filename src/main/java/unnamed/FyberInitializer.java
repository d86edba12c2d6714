/*
 * Initializes the Fyber SDK from a JSON payload holding "appId" and keeps its GDPR consent in step
 * with the app's privacy state. A missing or empty appId is reported as a configuration error; any
 * exception during setup is reported as an init error. After initialization a consent listener is
 * registered and also run once directly, so the current state applies before onInitialized is
 * called.
 */
package unnamed;

import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class FyberInitializer implements InitAdapter {
    static final InitAdapterFactory factory = FyberInitializer::new;

    private final AdDependencies environment;
    private final AdapterConfig config;

    private FyberInitializer(AdDependencies environment) {
        this.environment = environment;
        this.config = new AdapterConfig.Builder(FyberPlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }

    @Override
    public AdapterConfig getConfig() {
        return this.config;
    }

    @Override
    @RunOnMain
    public void init(JsonObject jsonPayload, final Callback callback) {
        try {
            JsonElement appIdElement = jsonPayload.get("appId");
            // An "appId" given as JSON null comes back as a JsonNull, whose getAsString throws and
            // ends in the catch as PLUGIN_INIT_ERROR.
            String appId = (null == appIdElement ? null : appIdElement.getAsString());
            if ((null == appId) || appId.isEmpty()) {
                callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Fyber appId is empty", null);
            } else {
                InneractiveAdManager.initialize(this.environment.contextReference.getAppContext(), appId);

                if (DebugOverrides.isNetworkInTestMode(AdNetwork.Fyber)) {
                    InneractiveAdManager.setLogLevel(Log.VERBOSE);
                }

                PrivacyManager.ConsentListener consentListener = new PrivacyManager.ConsentListener() {
                    @Override
                    public void onConsentChanged() {
                        // Full consent sets true; an explicit Boolean.FALSE for GDPR applicability
                        // clears stored consent data; otherwise, including an unknown (null)
                        // applicability, consent follows canCollectPersonalInfo.
                        if(FyberInitializer.this.environment.privacy.hasGdprConsent() && FyberInitializer.this.environment.privacy.canCollectPersonalInfo()) {
                            InneractiveAdManager.setGdprConsent(true);
                        } else if(FyberInitializer.this.environment.privacy.isGdprApplicable() == Boolean.FALSE) {
                            InneractiveAdManager.clearGdprConsentData();
                        } else {
                            InneractiveAdManager.setGdprConsent(FyberInitializer.this.environment.privacy.canCollectPersonalInfo());
                        }
                    }
                };
                this.environment.privacy.addConsentListener(consentListener);
                consentListener.onConsentChanged();

                callback.onInitialized();
            }
        } catch (Exception e) {
            // The message is empty; the exception itself carries the cause.
            callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }
}
