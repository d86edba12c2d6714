/*
 * Supplies a DebugSettings with every switch off and no overrides, except a fixed list of test
 * device ids, an Info log level, a fixed test country and a placement prefix drawn at random per
 * ad type. The prefix draw takes values from a per-type pool without replacement and refills the
 * pool once it is used up, so every value of a type comes out once before any repeats.
 */
package unnamed;

import by.pellevan.med.AdType;
import by.pellevan.med.LogLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public final class DefaultDebugSettings implements DebugOverrides.DebugSettings {
    /**
     * Source pools per ad type; an ad type absent from this map makes the prefix method return
     * null.
     */
    private static final HashMap<AdType, List<String>> placementsByType = new HashMap<AdType, List<String>>() {{
        put(AdType.Banner, Arrays.asList("IMG_16_9_APP_INSTALL", "IMG_16_9_LINK"));
        put(AdType.Interstitial, Arrays.asList("CAROUSEL_IMG_SQUARE_APP_INSTALL", "CAROUSEL_IMG_SQUARE_LINK",
                "IMG_16_9_APP_INSTALL", "IMG_16_9_LINK", "PLAYABLE", "VID_HD_9_16_39S_APP_INSTALL",
                "VID_HD_9_16_39S_LINK", "VID_HD_16_9_15S_APP_INSTALL", "VID_HD_16_9_15S_LINK",
                "VID_HD_16_9_46S_APP_INSTALL", "VID_HD_16_9_46S_LINK"));
        put(AdType.Rewarded, Arrays.asList("PLAYABLE", "VID_HD_9_16_39S_APP_INSTALL", "VID_HD_9_16_39S_LINK",
                "VID_HD_16_9_15S_APP_INSTALL", "VID_HD_16_9_15S_LINK", "VID_HD_16_9_46S_APP_INSTALL",
                "VID_HD_16_9_46S_LINK"));
    }};
    private final Random random = new Random();
    /**
     * Remaining, not yet drawn values per ad type, built from placementsByType on demand and
     * shrunk by each draw.
     */
    private final HashMap<AdType, ArrayList<String>> usedPlacements = new HashMap<AdType, ArrayList<String>>();

    /**
     * Package-private, so only this package can construct it directly.
     */
    DefaultDebugSettings() { }

    @Override
    public boolean clearGdprConsentOnStart() {
        return false;
    }

    @Override
    public boolean testAllNetworks() {
        return false;
    }

    @Override
    public List<AdNetwork> getTestNetworks() {
        return null;
    }

    @Override
    public List<AdNetwork> getWhitelistNetworks() {
        return null;
    }

    @Override
    public List<String> getAdMobTestDeviceIds() {
        return Arrays.asList("7912502CC7E66F58D057BAEEE814CB05", "A8F2FF7B7824F17BF8A6E2DFE4E682E4");
    }

    @Override
    public LogLevel overrideLogLevel() {
        return LogLevel.Info;
    }

    @Override
    public String getTestCountry() {
        return "BY";
    }

    /**
     * Synchronized because random and usedPlacements are shared mutable state across callers.
     */
    @Override
    public synchronized String getFacebookPlacementPrefix(AdType adType) {
        ArrayList<String> types = usedPlacements.get(adType);
        // Refills when this type was never drawn or its pool is exhausted; for Banner with two
        // values, the first two calls return both in random order and the third call starts a
        // fresh copy.
        if (types == null || types.isEmpty()) {
            List<String> source = placementsByType.get(adType);
            if (source == null || source.isEmpty())
                return null;
            types = new ArrayList<String>(source);
            usedPlacements.put(adType, types);
        }
        // Index lies in 0..size-1 and the pool is non-empty here, so nextInt never gets zero.
        int index = random.nextInt(types.size());
        String result = types.get(index);
        types.remove(index);
        return result + "#"; // только для ФБ
    }

    @Override
    public boolean useDevServer() {
        return false;
    }

    @Override
    public boolean testAlwaysOnline() {
        return false;
    }

    @Override
    public Boolean forceGdprApplicable() {
        return null;
    }

    @Override
    public String overrideInterstitialWaterfall() {
        return null;
    }

    @Override
    public String overrideRewardedWaterfall() {
        return null;
    }

    public String overrideBannerWaterfall() {
        return null;
    }

}
