/*
 * Creates the AdMob init adapter, whose config is built once from the shared AdMob plugin config
 * and marked as needing no configuration. init starts the Mobile Ads SDK on the main thread and
 * reports success as soon as that call returns. Any exception is reported as a plugin init error
 * with an empty message.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonObject;

final class AdMobInitializer implements InitAdapter {
    static final InitAdapter.InitAdapterFactory FACTORY = new InitAdapter.InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies dependencies) {
            return new AdMobInitializer(dependencies);
        }
    };

    private final AdDependencies context;
    private final AdapterConfig config;

    private AdMobInitializer(AdDependencies dependencies) {
        context = dependencies;
        // Built in the constructor, so getConfig returns the same object on every call.
        config = buildConfig(dependencies);
    }

    private static AdapterConfig buildConfig(AdDependencies dependencies) {
        return new AdapterConfig
                .Builder(AdMobUtils.pluginConfig)
                .needsConfiguration(false)
                .build();
    }

    @Override
    public AdapterConfig getConfig() {
        return config;
    }

    @RunOnMain
    @Override
    public void init(JsonObject config, final InitAdapter.Callback initCallback) {
        try {
            // Success is reported without waiting for the SDK's own initialization to complete;
            // only an exception thrown by this call leads to onError.
            MobileAds.initialize(context.contextReference.getAppContext());
            initCallback.onInitialized();
        } catch (Exception e) {
            initCallback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }

    private static boolean hasApplicationId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return (bundle != null) && !TextUtils.isEmpty(bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
