/*
 * Initializes the Vungle SDK from the "appId" init parameter and reports the result to the
 * mediation callback. On success it copies the privacy manager's GDPR consent into the SDK, once
 * at the start and again on every later change. On an SDK error it reports the error and calls
 * init again with the same arguments after 30 seconds, and it keeps doing so for as long as errors
 * arrive. A missing app ID, or an exception thrown directly, is reported once and not retried.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

final class VungleInitializer implements InitAdapter {
    final static InitAdapter.InitAdapterFactory factory = new InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies adEnvironment) {
            return new VungleInitializer(adEnvironment);
        }
    };

    private final static long retryDelayMillis = 30000;

    private final AdDependencies adEnvironment;

    private final AdapterConfig config;

    private VungleInitializer(AdDependencies adEnvironment) {
        this.adEnvironment = adEnvironment;
        // Reuses the shared plugin config and adds the needsAppStarted flag.
        this.config = new AdapterConfig.Builder(VunglePlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }

    @Override
    public AdapterConfig getConfig() {
        return config;
    }

    @Override
    public void init(final JsonObject params, final InitAdapter.Callback callback) {
        try {
            final JsonElement appIdParameter = params.get("appId");
            // A JSON value that can't be read as a string throws here and ends in the outer catch
            // as an init error.
            final String appId = appIdParameter == null ? null : appIdParameter.getAsString();
            if (appId == null || appId.isEmpty()) {
                callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Vungle appId is empty", null);
                return;
            }

            final VungleSettings settings = new VungleSettings.Builder().disableBannerRefresh().build();

            Vungle.init(appId, adEnvironment.contextReference.getAppContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    final PrivacyManager.ConsentListener gdprListener = new PrivacyManager.ConsentListener() {
                        @Override
                        public void onConsentChanged() {
                            // Consent is pushed only when GDPR applicability is exactly
                            // Boolean.TRUE. A null or false answer leaves the SDK's consent status
                            // unchanged.
                            if (adEnvironment.privacy.isGdprApplicable() == Boolean.TRUE) {
                                final Vungle.Consent consent = adEnvironment.privacy.canCollectPersonalInfo()
                                        ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT;
                                final String consentMessageVersion = "";
                                Vungle.updateConsentStatus(consent, consentMessageVersion);
                            }
                        }
                    };

                    adEnvironment.privacy.addConsentListener(gdprListener);
                    // Called once directly, so the current consent reaches the SDK before
                    // onInitialized and not only after the next change.
                    gdprListener.onConsentChanged();
                    callback.onInitialized();
                }

                @Override
                public void onError(VungleException exception) {
                    // Codes 3, 2 and 16 are reported as known errors, with the exception only in
                    // the message. Any other code is passed as the cause. In both cases a retry is
                    // scheduled, so the callback may receive onError many times.
                    if (isFatalInitError(exception))
                        callback.onError(ErrorCodes.PLUGIN_KNOWN_INIT_ERROR,
                                getClass().getSimpleName() + ".onError " + exception, null);
                    else
                        callback.onError(ErrorCodes.PLUGIN_INIT_ERROR,
                                getClass().getSimpleName() + ".onError", exception);
                    // Initialization is retried after a delay
                    adEnvironment.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adEnvironment.log.logEvent(AdNetwork.Vungle, "Reiniting vungle");
                            init(params, callback);
                        }
                    }, retryDelayMillis);
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                }
            },settings);
        } catch (Exception exception) {
            // Covers exceptions from reading params or from Vungle.init itself. Unlike SDK errors,
            // these are not retried.
            callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", exception);
        }
    }

    private static boolean isFatalInitError(VungleException exception) {
        return exception.getExceptionCode() == 3
                || exception.getExceptionCode() == 2
                || exception.getExceptionCode() == 16;
    }
}
