/*
 * Immutable value object: the constructor stores each setting and the getters return it unchanged,
 * while getWaterfalls gathers the non-null slot ids.
 */
package unnamed;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the game hands to SayMedManager.init2: its app key, the waterfall id of each ad slot (null
 * for a slot it does not use) and the values that apply until the server says otherwise.
 */
public class ConfigDefaults {
    private final String appId;
    @Nullable private final String interstitialId;
    @Nullable private final String rewardedId;
    @Nullable private final String bannerId;
    @Nullable private final String appVersion;
    @Nullable private final String deviceId;
    /**
     * Banner refresh interval in milliseconds, stored as given with no range check.
     */
    private final int bannerRefreshIntervalMillis;

    /**
     * A null appVersion takes the package versionName; a null deviceId takes the vendor id.
     */
    public ConfigDefaults(String appId,
                          @Nullable String interstitialId, @Nullable String rewardedId, @Nullable String bannerId,
                          @Nullable String appVersion, @Nullable String deviceId,
                          int bannerRefreshIntervalMillis) {
        // Stored as given; no fallback is applied here, so getAppVersion and getDeviceId still
        // return null when passed null.
        this.appId = appId;
        this.interstitialId = interstitialId;
        this.rewardedId = rewardedId;
        this.bannerId = bannerId;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.bannerRefreshIntervalMillis = bannerRefreshIntervalMillis;
    }

    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getInterstitialId() {
        return interstitialId;
    }

    @Nullable
    public String getRewardedId() {
        return rewardedId;
    }

    @Nullable
    public String getBannerId() {
        return bannerId;
    }

    @Nullable
    public String getAppVersion() {
        return appVersion;
    }

    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    public int getBannerRefreshIntervalMillis() {
        return bannerRefreshIntervalMillis;
    }

    /**
     * The waterfall ids of the slots in use.
     */
    public List<String> getWaterfalls() {
        // A new list each call, so callers may change it without affecting this object.
        ArrayList<String> result = new ArrayList<>();
        // Order is always interstitial, rewarded, banner, e.g. only rewarded "r" and banner "b"
        // set gives [r, b].
        for (String id : new String[] {interstitialId, rewardedId, bannerId}) {
            // Null slots are skipped, so the list can be empty but never holds null; duplicate ids
            // are kept.
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }
}
