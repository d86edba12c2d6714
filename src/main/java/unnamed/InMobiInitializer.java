/*
 * Starts the InMobi SDK from the network's JSON config. init reads the app id, turns on debug
 * logging in test mode, and calls InMobiSdk.init with a consent object built from the privacy
 * manager, then reports the outcome through the callback. After that it registers a consent
 * listener that sends a rebuilt consent object to the SDK whenever consent changes.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;

import org.json.JSONObject;

final class InMobiInitializer implements InitAdapter {
    static final InitAdapterFactory factory = new InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies context) {
            return new InMobiInitializer(context);
        }
    };

    private final AdDependencies context;
    private final AdapterConfig config;

    private InMobiInitializer(AdDependencies context) {
        this.context = context;

        config = new AdapterConfig.Builder(InMobiPlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }

    @Override
    public AdapterConfig getConfig() {
        return config;
    }

    @RunOnMain
    @Override
    public void init(JsonObject networkData, final Callback callback) {
        JsonElement idElement = networkData.get("appId");
        String appKey = idElement == null ? null : idElement.getAsString();
        // A missing or empty appId stops init before the SDK is touched, and the callback gets a
        // configuration error.
        if (appKey == null || appKey.isEmpty()) {
            callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "App key is null", null);
            return;
        }

        if (DebugOverrides.isNetworkInTestMode(AdNetwork.InMobi)) {
            InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        }
        // The SDK is given the application context. A null Error in the completion callback means
        // success; otherwise the error is passed on as the cause, with an empty message.
        InMobiSdk.init(context.contextReference.getAppContext(), appKey, createConsentObject(), new SdkInitializationListener() {
            @Override
            public void onInitializationComplete(@Nullable Error error) {
                if (error == null) {
                    callback.onInitialized();
                } else {
                    callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", error);
                }
            }
        });

        // Each call to init adds one more listener to the privacy manager.
        PrivacyManager.ConsentListener privacyListener = new PrivacyManager.ConsentListener() {
            @Override
            public void onConsentChanged() {
                InMobiSdk.updateGDPRConsent(createConsentObject());
            }
        };
        this.context.privacy.addConsentListener(privacyListener);
    }

    /**
     * Builds a new object on each call. If building fails, the exception is logged and null is
     * returned, so the SDK then gets null for consent.
     */
    private JSONObject createConsentObject() {
        try {
            JSONObject consentObject = new JSONObject();
            consentObject.put("gdpr_consent_available", this.context.privacy.hasGdprConsent());
            consentObject.put("gdpr", getGdprStatus());
            // gdpr_consent is always set to the empty string.
            consentObject.put("gdpr_consent", "");
            return consentObject;
        } catch (Exception e) {
            this.context.log.logException(AdNetwork.InMobi, e, "InMobiInit.getConsentObject");
            return null;
        }
    }

    // "1" if GDPR applies, "0" if not, "-1" if unknown
    private String getGdprStatus() {
        Boolean isGdprApplicable = this.context.privacy.isGdprApplicable();
        if (isGdprApplicable == null)
            return Integer.toString(-1);

        return isGdprApplicable ? Integer.toString(1) : Integer.toString(0);
    }
}
