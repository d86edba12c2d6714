/*
 * Holds the AppLovin state shared by the provider, banner, interstitial and rewarded adapters: the
 * SDK instance set during init, one incentivized interstitial per zone id, and the set of zones
 * excluded after an early close. It also translates AppLovin error codes for the adapters' fetch
 * failures.
 */
package unnamed;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.HashSet;

public final class AppLovinHelper {

    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(pluginConfig,
                AppLovinProvider.factory, AppLovinBanner.factory,
                AppLovinInterstitial.factory, AppLovinRewarded.factory);
    }

    public static final PluginConfig pluginConfig = new PluginConfig(AdNetwork.AppLovin, 2020031804, AppLovinSdk.VERSION);

    /**
     * Window after show within which a hide without a display counts as an early close in the
     * interstitial and rewarded adapters.
     */
    static final long hiddenThresholdMs = 500;
    private static final HashMap<String, AppLovinIncentivizedInterstitial> incentivizedAds = new HashMap<>();
    private static final HashSet<String> failedZones = new HashSet<>();

    private static AppLovinSdk sdk;

    static void setSdk(AppLovinSdk sdk, AdDependencies context) {
        AppLovinHelper.sdk = sdk;
    }

    static AppLovinSdk getSdk() {
        return sdk;
    }

    /**
     * Created lazily and reused, so every rewarded adapter for a zone shares one object and its
     * preloaded ad.
     */
    static AppLovinIncentivizedInterstitial getIncentivizedAd(String zoneId) {
        AppLovinIncentivizedInterstitial v = incentivizedAds.get(zoneId);
        if (v == null) {
            v = AppLovinIncentivizedInterstitial.create(zoneId, sdk);
            incentivizedAds.put(zoneId, v);
        }
        return v;
    }

    static void markZoneFailed(String zoneId) {
        synchronized (failedZones) {
            failedZones.add(zoneId);
        }
    }

    static boolean isZoneFailed(String zoneId) {
        if (zoneId.isEmpty()) {
            // The default (empty) zone is never reported as failed
            return false;
        }
        synchronized (failedZones) {
            return failedZones.contains(zoneId);
        }
    }

    static boolean isSdkDisabled() {
        return !AppLovinHelper.getSdk().isEnabled();
    }

    /**
     * Listed codes map to fixed values, with -102 and -103 both giving 4; any other code, for
     * example -1, falls through to 100.
     */
    static int toNetworkErrorCode(int appLovinCode) {
        switch (appLovinCode) {
            case -7:
                return -100;
            case -6:
                return 1;
            case -103:
            case -102:
                return 4;
            default:
                return 100;
        }
    }

    static boolean isNoFillError(int errorCode) {
        return errorCode == 204 || errorCode == -100;
    }
}
