/*
 * Describes the Vungle network and registers its init, banner, interstitial and rewarded factories
 * as one network module. mapErrorCode translates SDK exception codes for load failures.
 */
package unnamed;

public final class VunglePlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(AdNetwork.Vungle, 2020082400, "6.7.1");

    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(pluginConfig, VungleInitializer.factory,
                VungleBannerAd.factory, VungleInterstitialAd.factory, VungleRewardedAd.factory);
    }

    // Maps a VungleException code to the mediation error code
    static int mapErrorCode(int vungleError) {
        // Grouped codes share a result: for example, 6 gives -100 and 15 gives -900. Any code not
        // listed, such as 99, falls through to 100.
        switch (vungleError) {
            case 3:
            case 6:
            case 7:
            case 13:
                return -100;
            case 4:
            case 9:
            case 15:
                return -900;
            case 10:
                return 1;
            case 20:
                return 4;
            default:
                return 100;
        }
    }
}
