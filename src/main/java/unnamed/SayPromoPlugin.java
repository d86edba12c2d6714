/*
 * Describes the SayPromo network to the mediation registry and holds the state and error helpers
 * that its initializer and adapters share. register() hands the registry a module built from the
 * plugin config and the adapter factories. The initializer stores the app id through setAppId, and
 * the adapters read it back and turn SDK errors into canonical codes and log text.
 */
package unnamed;

import com.saypromo.SPAdManager;

public final class SayPromoPlugin {

    /**
     * Holds the network, a plugin version number and the SDK's own version from SPAdManager, which
     * is read when this class is first loaded.
     */
    final static PluginConfig config = new PluginConfig(AdNetwork.SayPromo, 2020042900, SPAdManager.getSDKVersion());

    /**
     * On the RTB path only interstitials are supported, with no token plugin and no rewarded
     * network.
     */
    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(
            config,
            SayPromoInitializer.factory,
            BannerAdapter.NONE,
            SayPromoInterstitialAdapter.factory,
            SayPromoRewardedAdapter.FACTORY)
        .withRtb(
            RtbPlugin.NONE,
            BannerAdapter.NONE,
            SayPromoInterstitialAdapter.factory,
            RewardedNetwork.NONE);
    }

    /**
     * Set by SayPromoInitializer and null until then. While it is null, interstitial fetches fail.
     */
    private static String appId = null;
    static void setAppId(String appId) {
        SayPromoPlugin.appId = appId;
    }

    static String getAppId() {
        return appId;
    }

    /**
     * Unlisted errors, NO_FILL among them, map to 100. The interstitial item reports NO_FILL as no
     * fill before it would call this.
     */
    static int toCanonicalCode(SPAdManager.SayPromoAdsError sayPromoError) {
        // Initialization problems give 2, show and player failures give 1, a bad argument gives
        // -100 and a missing init gives -900.
        switch (sayPromoError){
            case NOT_INITIALIZED:
                return -900;
            case INITIALIZE_FAILED:
            case INIT_SANITY_CHECK_FAIL:
            case AD_BLOCKER_DETECTED:
            case DEVICE_ID_ERROR:
                return 2;
            case INVALID_ARGUMENT:
                return -100;
            case SHOW_ERROR:
            case VIDEO_PLAYER_ERROR:
                return 1;
            default:
                return 100;

        }
    }

    static String describeError(SPAdManager.SayPromoAdsError sayPromoError) {
        // The enum constant's name follows the prefix, so INVALID_ARGUMENT gives "SayPromo
        // INVALID_ARGUMENT".
        return "SayPromo " + sayPromoError;
    }
}
