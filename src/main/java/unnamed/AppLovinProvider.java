/*
 * Initializes the AppLovin SDK for the mediation layer. getConfig reports whether configuration is
 * required, depending on whether the app manifest carries an SDK key. init pushes the current
 * consent state to AppLovin and keeps it updated. It then builds the SDK from the config's appId
 * or, when that is empty, from the manifest key, and stores it in AppLovinHelper for the ad
 * adapters.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AppLovinProvider implements InitAdapter {
    static final InitAdapter.InitAdapterFactory factory = new InitAdapter.InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies context) {
            return new AppLovinProvider(context);
        }
    };

    private final AdDependencies networkContext;

    private AdapterConfig config;

    private AppLovinProvider(AdDependencies networkContext) {
        this.networkContext = networkContext;
    }

    @Override
    public AdapterConfig getConfig() {
        // Computed once and cached, so the manifest lookup is not repeated.
        if (config == null) {
            config = new AdapterConfig.Builder(AppLovinHelper.pluginConfig)
                    .needsConfiguration(!isSdkKeyInManifest(networkContext.contextReference.getAppContext()))
                    .needsAppStarted(true)
                    .build();
        }
        return config;
    }

    @Override
    @RunAsync
    public void init(JsonObject config, final InitAdapter.Callback callback) {
        try {
            PrivacyManager.ConsentListener consentListener = new PrivacyManager.ConsentListener() {
                @Override
                public void onConsentChanged() {
                    AppLovinPrivacySettings.setHasUserConsent(
                            networkContext.privacy.canCollectPersonalInfo(),
                            networkContext.contextReference.getAppContext());
                }
            };
            networkContext.privacy.addConsentListener(consentListener);
            // Invoked immediately so the current consent state is applied before the SDK instance
            // is created, not only on the next change.
            consentListener.onConsentChanged();

            JsonElement appIdEl = config.get("appId");
            // A missing appId key yields null, which TextUtils.isEmpty treats like an empty
            // string.
            String appId = appIdEl == null ? null : appIdEl.getAsString();

            if (TextUtils.isEmpty(appId)) {
                // App id is not set in config. Trying to figure out from AppLovin SDK settings in manifest
                if (getConfig().needsConfiguration()) {
                    callback.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "AppLovin sdk key is not set neither in manifest, nor in config", null);
                    return;
                }
                // The context-only getInstance is used when the key comes from the manifest, which
                // getConfig has just confirmed is present.
                AppLovinHelper.setSdk(AppLovinSdk.getInstance(networkContext.contextReference.getAppContext()), networkContext);
            } else {
                AppLovinSdkSettings settings = new AppLovinSdkSettings();
                AppLovinHelper.setSdk(AppLovinSdk.getInstance(appId, settings, networkContext.contextReference.getAppContext()), networkContext);
            }

            // Reads back the instance stored just above, whichever branch created it.
            AppLovinSdk sdk = AppLovinHelper.getSdk();
            sdk.setMediationProvider("SayMed");
            sdk.setPluginVersion(AppLovinHelper.pluginConfig.getCanonicalPluginVersion());
        } catch (Exception e) {
            callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "Exception during AppLovin init", e);
        }
        callback.onInitialized();
    }

    /**
     * Returns false when the metadata bundle is absent, the key is empty, or the package lookup
     * fails.
     */
    private static boolean isSdkKeyInManifest(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle extras = info.metaData;
            if (extras != null) {
                return !TextUtils.isEmpty(extras.getString("applovin.sdk.key"));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }
}
