/*
 * Initializes the SayPromo plugin by reading an appId string from the init parameters, storing it
 * on SayPromoPlugin and then reporting success to the callback.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SayPromoInitializer implements InitAdapter {

    static final InitAdapterFactory factory = new InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies context) {
            return new SayPromoInitializer();
        }
    };

    private final AdapterConfig config;
    {
        config = new AdapterConfig.Builder(SayPromoPlugin.config).build();
    }

    @Override
    public AdapterConfig getConfig() {
        return config;
    }

    @Override
    public void init(JsonObject parameters, Callback callback) {
        try {
            JsonElement appIdElement = parameters.get("appId");
            // A missing appId key gives null and a configuration error. A value Gson can't read as
            // a string throws, and the catch below reports it as PLUGIN_INIT_ERROR with an empty
            // message.
            String appId = appIdElement == null ? null : appIdElement.getAsString();
            if (appId == null) {
                callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "SayPromo app id is null", null);
                return;
            }

            SayPromoPlugin.setAppId(appId);
            callback.onInitialized();
        } catch (Exception e) {
            callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }
}
