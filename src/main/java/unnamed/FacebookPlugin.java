/*
 * Registers the Facebook adapters as a network module with RTB support, and converts SDK errors
 * into the mediation layer's codes and messages.
 */
package unnamed;

import com.facebook.ads.AdError;

public final class FacebookPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(AdNetwork.Facebook, 2020_04_29_01, "5.11.0");
    /**
     * Lifetime given to each loaded ad's expiry timer: 3600 × 1000 = 3,600,000 ms, one hour.
     */
    static final long expiryMillis = 3600 * 1000;
    private static final long shortTimeoutMillis = 60 * 1000;

    /**
     * The RTB set has no banner adapter (BannerAdapter.NONE) and reuses the interstitial and
     * rewarded factories.
     */
    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(pluginConfig,
                FacebookNetworkAdapter.FACTORY,
                FacebookBannerAd.FACTORY,
                FacebookInterstitialAdapter.factory,
                FacebookRewardedAdapter.factory)
                .withRtb(FacebookRtbProvider.factory,
                        BannerAdapter.NONE,
                        FacebookInterstitialAdapter.factory,
                        FacebookRewardedAdapter.factory);
    }

    /**
     * Example: SDK code 2009 maps to 4, load-too-frequently to 3, 7002 to -900, and any unlisted
     * code to 100.
     */
    static int toErrorCode(AdError adError) {
        switch (adError.getErrorCode()) {
            case 1000:
            case 2009:
                return 4;
            case AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE:
                return 3;
            case 7001:
            case 7002:
            case 7004:
                return -900;
            default:
                return 100;
        }
    }

    static String describeError(AdError adError) {
        return "Facebook error " + adError.getErrorCode() + ": " + adError.getErrorMessage();
    }

    /**
     * Load-too-frequently is counted as no fill rather than as a failure.
     */
    static boolean isNoFillError(AdError adError) {
        return (adError.getErrorCode() == AdError.LOAD_TOO_FREQUENTLY_ERROR_CODE)
                || (adError.getErrorCode() == AdError.NO_FILL_ERROR_CODE);
    }
}
