/*
 * Registers the APS network. One shared ApsAdService serves the banner and interstitial adapters,
 * the init adapter and the waterfall middleware. The SDK version is read once, when the class is
 * initialized.
 */
package unnamed;

import java.lang.reflect.Field;

public final class ApsModule {
    public static final PluginConfig pluginConfig = new PluginConfig(
            AdNetwork.APS,
            2020_06_30__01,
            readSdkVersion()
    );

    static final ApsAdService adService = new ApsAdService();

    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(
                pluginConfig,
                ApsNetworkAdapter.FACTORY,
                ApsBannerAd.FACTORY,
                ApsInterstitialAd.FACTORY,
                RewardedNetwork.NONE
        ).withMiddleware(new ApsWaterfallMiddleware(ApsModule.adService));
    }

    /**
     * Reads the static SDK_VERSION field of the APS DtbConstants class by reflection. Any failure
     * becomes a RuntimeException, so initialization of ApsModule fails.
     */
    private static String readSdkVersion() {
        try {
            Class<?> dtbConstantsClass = Class.forName("com.amazon.device.ads.DtbConstants");
            Field sdkVersionField = dtbConstantsClass.getDeclaredField("SDK_VERSION");
            sdkVersionField.setAccessible(true);
            return (String) sdkVersionField.get(null);
        } catch (Exception e) {
            throw new RuntimeException("Can't get APS SDK version", e);
        }
    }
}
