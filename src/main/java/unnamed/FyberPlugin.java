/*
 * Registers the Fyber adapters with the mediation registry and converts Inneractive error codes
 * into the mediation's integer codes.
 */
package unnamed;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;

public class FyberPlugin {
    /**
     * Plugin descriptor that pairs the network with a fixed number and the version string the SDK
     * reports.
     */
    public static final PluginConfig pluginConfig = new PluginConfig(AdNetwork.Fyber, 2020040804, InneractiveAdManager.getVersion());

    public static NetworkRegistry.NetworkModule register() {
        // Supplies initializer, banner and interstitial factories; RewardedNetwork.NONE declares
        // that this network has no rewarded adapter.
        return new NetworkRegistry.NetworkModule(
                pluginConfig,
                FyberInitializer.factory,
                FyberBannerAd.factory,
                FyberInterstitialAd.factory,
                RewardedNetwork.NONE
        );
    }

    static int mapError(InneractiveErrorCode error) {
        // Codes are grouped: the four configuration codes share one value, the three connection
        // and timeout codes share another, and an uninitialized SDK has its own. For example,
        // LOAD_TIMEOUT maps to 4, and any code not listed maps to 100.
        switch (error) {
            case SPOT_DISABLED:
            case INVALID_INPUT:
            case UNKNOWN_APP_ID:
            case ERROR_CONFIGURATION_MISMATCH:
                return -100;

            case CONNECTION_ERROR:
            case LOAD_TIMEOUT:
            case CONNECTION_TIMEOUT:
                return 4;

            case SDK_NOT_INITIALIZED:
                return -900;

            default:
                return 100;
        }
    }
}
