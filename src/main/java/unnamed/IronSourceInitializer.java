/*
 * Initializes IronSourceBridge from the network's JSON config. A missing or empty appId is
 * reported as a configuration error; otherwise the bridge is started with the key and the shared
 * dependencies, and success is reported at once.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class IronSourceInitializer implements InitAdapter {
    static final InitAdapterFactory factory = new InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies context) {
            return new IronSourceInitializer(context);
        }
    };

    private final AdDependencies context;

    private final AdapterConfig config = new AdapterConfig.Builder(IronSourceBridge.pluginConfig).build();
    @Override
    public AdapterConfig getConfig() {
        return config;
    }

    private IronSourceInitializer(AdDependencies context) {
        this.context = context;
    }

    @RunOnMain
    @Override
    public void init(JsonObject networkData, final Callback callback) {
        // Any exception, from reading the JSON or from the bridge, is reported as an init error
        // with the exception as its cause.
        try {
            JsonElement idElement = networkData.get("appId");
            String appKey = idElement == null ? null : idElement.getAsString();
            if (appKey == null || appKey.isEmpty()) {
                callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "App key is null", null);
                return;
            }

            IronSourceBridge.initialize(appKey, this.context);

            // Success is reported as soon as initialize returns; it does not wait for an SDK
            // completion event.
            callback.onInitialized();
        } catch (Exception e) {
            callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }
}
