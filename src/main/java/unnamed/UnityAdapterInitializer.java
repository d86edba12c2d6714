/*
 * Initializes the Unity Ads plugin from server-provided metadata. init reads "appId", requires a
 * live Activity, and passes both, together with the dependencies, to UnityPlugin.init. Any problem
 * is reported to the callback; otherwise onInitialized follows as soon as UnityPlugin.init
 * returns, without waiting for Unity to finish starting up.
 */
package unnamed;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class UnityAdapterInitializer implements InitAdapter {

    static final InitAdapterFactory FACTORY = new InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies context) {
            return new UnityAdapterInitializer(context);
        }
    };

    private final AdDependencies context;
    private final AdapterConfig config;

    private UnityAdapterInitializer(AdDependencies context) {
        this.context = context;
        // Built once from UnityPlugin's static plugin config.
        this.config = new AdapterConfig.Builder(UnityPlugin.pluginConfig).build();
    }

    @Override
    public AdapterConfig getConfig() {
        return config;
    }

    @Override
    @RunOnMain
    public void init(JsonObject metadata, Callback callback) {
        try {
            JsonElement appIdElement = metadata.get("appId");
            // A missing key and an empty string are both rejected as a configuration error; a
            // non-primitive value makes getAsString throw, which the catch below handles.
            String appId = (appIdElement == null) ? null : appIdElement.getAsString();
            if (appId == null || appId.isEmpty()) {
                callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "appId can't be empty", null);
                return;
            }

            Activity activity = context.contextReference.getActivity();
            if (activity == null) {
                callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Activity can't be null", null);
                return;
            }

            UnityPlugin.init(activity, appId, context);
        } catch (final Exception e) {
            callback.onError(
                    ErrorCodes.PLUGIN_INIT_ERROR,
                    "Exception during initialization",
                    e
            );
            return;
        }

        callback.onInitialized();
    }
}
