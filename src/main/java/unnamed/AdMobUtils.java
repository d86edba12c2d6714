/*
 * Gathers the AdMob plugin's shared pieces: its plugin config, the module that registers the AdMob
 * factories, the options applied to each ad request, and the mapping from AdMob load error codes
 * to the mediation's codes.
 */
package unnamed;

import android.os.Bundle;

import by.pellevan.med.LogLevel;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AdMobUtils {
    /**
     * Built during class initialization; if the version resource cannot be read, the
     * RuntimeException from readPlayServicesVersion makes the class fail to initialize.
     */
    public static final PluginConfig pluginConfig = new PluginConfig(
            AdNetwork.AdMob,
            2020_08_24 * 100,
            readPlayServicesVersion()
    );

    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(pluginConfig, AdMobInitializer.FACTORY, AdMobBanner.FACTORY, AdMobInterstitial.FACTORY, AdMobRewardedAd.factory);
    }

    static void applyRequestOptions(AdRequest.Builder builder, AdDependencies dependencies) {
        builder.setRequestAgent("SayMed");

        if (DebugOverrides.isNetworkInTestMode(AdNetwork.AdMob)) {
            for (String id : DebugOverrides.getAdMobTestDeviceIds()) {
                builder.addTestDevice(id);
            }
        }

        // Without consent to collect personal info, the npa extra asks AdMob for non-personalized
        // ads.
        if (!dependencies.privacy.canCollectPersonalInfo()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    private static String readPlayServicesVersion() {
        InputStream io = null;
        try {
            io = AdMobUtils.class.getClassLoader().getResourceAsStream("play-services-ads.properties");
            Properties properties = new Properties();
            // A missing resource gives a null stream and load then throws, so that case is
            // rethrown as well.
            properties.load(io);
            return  properties.getProperty("version");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (io!=null) {
                try {
                    io.close();
                } catch (IOException e) {
                    MedLogger.log(LogLevel.Error, "", e);
                }
            }
        }
    }

    static int mapErrorCode(int admobErrorCode) {
        switch (admobErrorCode) {
            case 1 : return -100;
            // Codes other than 1 and the network error, for example the internal error code 0, map
            // to 100.
            case AdRequest.ERROR_CODE_NETWORK_ERROR : return 4;
            default : return 100;
        }
    }
}
