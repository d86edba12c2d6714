/*
 * Exposes static debug switches that ad loading and setup consult, each backed by an optional
 * DebugSettings implementation found by class name through reflection. Every accessor first calls
 * loadDebugSettings, which tries the lookup just once per process; when no instance could be made,
 * each accessor returns a fixed neutral fallback (false, null, an empty list or string, the
 * caller's default). The nested DebugSettings interface is the contract such an implementation
 * fulfils.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LogLevel;

import java.util.Collections;
import java.util.List;

public final class DebugOverrides {
    private static final String DEBUG_MODE_CLASS_NAME = "by.pellevan.med.config.DebugMode";

    /**
     * Stays null when the named class is absent or cannot be instantiated as a DebugSettings.
     */
    @Nullable private static DebugSettings debugSettings;
    /**
     * Set before the lookup runs, so a failed lookup is not retried on later calls.
     */
    private static boolean initialized = false;

    /**
     * Returns true regardless of any debug settings.
     */
    public static boolean isStartLogEnabled() {
        return true;
    }

    /**
     * A null whitelist means no filtering; a non-null one skips every line item whose network is
     * not in it, so an empty list skips all of them.
     */
    public static boolean shouldSkipLineItem(LineItem li) {
        loadDebugSettings();
        if (debugSettings == null)
            return false;
        List<AdNetwork> whitelist = debugSettings.getWhitelistNetworks();
        if (whitelist == null)
            return false;
        return !whitelist.contains(li.getNetwork());
    }

    /**
     * testAllNetworks wins over the list; otherwise the network must be in a non-empty test list.
     */
    public static boolean isNetworkInTestMode(@NonNull AdNetwork pluginNetwork) {
        loadDebugSettings();
        if (debugSettings == null) {
            return false;
        }
        if (debugSettings.testAllNetworks()) {
            return true;
        }
        List<AdNetwork> testNetworks = debugSettings.getTestNetworks();
        return testNetworks != null && !testNetworks.isEmpty() && testNetworks.contains(pluginNetwork);
    }

    @NonNull
    public static List<String> getAdMobTestDeviceIds() {
        loadDebugSettings();
        if (debugSettings == null) {
            return Collections.emptyList();
        }
        List<String> ids = debugSettings.getAdMobTestDeviceIds();
        return ids == null ? Collections.<String>emptyList() : ids;
    }

    @NonNull
    public static String getFacebookPlacementPrefix(@NonNull AdType adType) {
        loadDebugSettings();
        if (debugSettings == null) {
            return "";
        }
        String prefix = debugSettings.getFacebookPlacementPrefix(adType);
        return prefix == null ? "" : prefix;
    }

    /**
     * Unlike the other accessors, this one returns a fixed non-null value when no settings are
     * loaded, but may return null from a loaded implementation.
     */
    @Nullable
    public static String getTestCountry() {
        loadDebugSettings();
        if (debugSettings == null) {
            return "BY";
        }
        return debugSettings.getTestCountry();
    }

    public static boolean testAlwaysOnline() {
        loadDebugSettings();
        if (debugSettings == null) {
            return false;
        }
        return debugSettings.testAlwaysOnline();
    }

    public static boolean useDevServer() {
        loadDebugSettings();
        if (debugSettings == null) {
            return false;
        }
        return debugSettings.useDevServer();
    }

    public static boolean clearGdprConsentOnStart() {
        loadDebugSettings();
        if (debugSettings == null) {
            return false;
        }
        return debugSettings.clearGdprConsentOnStart();
    }

    /**
     * Returns a boxed Boolean so null can mean "no override" next to forced true or false.
     */
    public static Boolean forceGdprApplicable() {
        loadDebugSettings();
        if (debugSettings == null) {
            return null;
        }
        return debugSettings.forceGdprApplicable();
    }

    /**
     * The override wins only when non-null; otherwise the caller's id, which may itself be null,
     * is passed through.
     */
    @Nullable
    public static String overrideInterstitialWaterfall(@Nullable String defaultWaterfallId) {
        loadDebugSettings();
        if (debugSettings != null) {
            String override = debugSettings.overrideInterstitialWaterfall();
            if (override != null) {
                return override;
            }
        }
        return defaultWaterfallId;
    }

    @Nullable
    public static String overrideRewardedWaterfall(@Nullable String defaultWaterfallId) {
        loadDebugSettings();
        if (debugSettings != null) {
            String override = debugSettings.overrideRewardedWaterfall();
            if (override != null) {
                return override;
            }
        }
        return defaultWaterfallId;
    }

    @NonNull
    public static LogLevel overrideLogLevel(@NonNull LogLevel defaultLogLevel) {
        loadDebugSettings();
        if (debugSettings != null) {
            LogLevel override = debugSettings.overrideLogLevel();
            if (override != null) {
                return override;
            }
        }
        return defaultLogLevel;
    }

    private static void loadDebugSettings() {
        if (initialized) {
            return;
        }

        initialized = true;
        try {
            // Class.forName and newInstance need a public no-argument constructor; any failure,
            // including a ClassCastException if the class does not implement DebugSettings, is
            // caught and leaves debugSettings null.
            final Class<?> klass = Class.forName(DEBUG_MODE_CLASS_NAME);
            debugSettings = (DebugSettings) klass.newInstance();
        } catch (Exception e) {
            /* do nothing */
        }
    }

    /**
     * Nullable results from an implementation are read as "no override" by the accessors above.
     */
    public interface DebugSettings {
        boolean clearGdprConsentOnStart();
        Boolean forceGdprApplicable();

        boolean testAllNetworks();
        List<AdNetwork> getTestNetworks();
        List<AdNetwork> getWhitelistNetworks();

        String overrideInterstitialWaterfall();
        String overrideRewardedWaterfall();

        List<String> getAdMobTestDeviceIds();
        LogLevel overrideLogLevel();
        String getTestCountry();
        String getFacebookPlacementPrefix(AdType adType);

        boolean testAlwaysOnline();
        boolean useDevServer();
    }
}
