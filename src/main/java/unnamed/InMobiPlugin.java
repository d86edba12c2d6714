/*
 * Registers the InMobi adapters and holds helpers the banner and interstitial adapters share:
 * error mapping, placement id parsing, and the tracking extras attached to every request.
 */
package unnamed;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public final class InMobiPlugin {
    /**
     * Descriptor that pairs the network with a fixed number and the version string the SDK
     * reports.
     */
    public static PluginConfig pluginConfig =
            new PluginConfig(AdNetwork.InMobi, 2020050501, InMobiSdk.getVersion());

    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(
                pluginConfig,
                InMobiInitializer.factory,
                InMobiBannerAd.factory,
                InMobiInterstitialAd.factory,
                RewardedNetwork.NONE
        );
    }

    static int mapError(InMobiAdRequestStatus status) {
        // REQUEST_PENDING and AD_ACTIVE share one value. A call from the wrong thread has its own
        // value, and a timeout or unreachable network maps to 4. Any other code, NO_FILL included,
        // maps to 100, but both adapters handle NO_FILL before they call this.
        switch (status.getStatusCode()) {
            case REQUEST_PENDING:
            case AD_ACTIVE:
                return -900;

            case CALLED_FROM_WRONG_THREAD:
                return -101;

            case REQUEST_TIMED_OUT:
            case NETWORK_UNREACHABLE:
                return 4;

            default:
                return 100;
        }
    }

    static long parsePlacementId(LineItem lineItem) {
        // Throws NumberFormatException for a placement id that is not a number; for example,
        // "12345" gives 12345L and "abc" throws.
        return Long.parseLong(lineItem.getPlacementId());
    }

    static Map<String, String> createTrackingParams() {
        // Returns a new map on each call, so callers can hand it to the SDK without sharing it.
        Map<String, String> params = new HashMap<>();
        params.put("tp", "c_acmeads");
        params.put("tp-ver", SdkConstants.SDK_CANONICAL_VERSION);
        return params;
    }
}
