/* Stand-in for the AppLovin SDK: one SDK instance per SDK key (the manifest key when none is
 * given). Instances are always enabled. */
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;

public final class AppLovinSdk {
    public static final String VERSION = "9.14.6";

    private static final HashMap<String, AppLovinSdk> instances = new HashMap<>();

    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(Context context) {
        return getInstance("", new AppLovinSdkSettings(), context);
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            instances.put(sdkKey, sdk);
        }
        return sdk;
    }

    public boolean isEnabled() {
        return true;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    /** Only reported to the vendor by the real SDK; nothing here reads it. */
    public void setMediationProvider(String mediationProvider) {
    }

    /** Only reported to the vendor by the real SDK; nothing here reads it. */
    public void setPluginVersion(String pluginVersion) {
    }
}
