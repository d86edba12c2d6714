/*
 * Stand-in for the Vungle SDK: Banners. loadBanner() answers on the main thread like Vungle.loadAd;
 * getBanner() hands out the loaded banner as a view once, and null when none is loaded.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Banners {

    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    private static String key(String placementId, AdConfig.AdSize size) {
        return placementId + "/" + size;
    }

    public static boolean canPlayAd(String placementId, AdConfig.AdSize size) {
        return loaded.contains(key(placementId, size));
    }

    /**
     * Here fill depends only on the placement id; the SDK fetches the banner from Vungle's
     * servers.
     */
    public static void loadBanner(final String placementId, final AdConfig.AdSize size, final LoadAdCallback callback) {
        Vungle.post(new Runnable() {
            @Override
            public void run() {
                VungleException error = Vungle.loadError(placementId);
                if (error != null) {
                    callback.onError(placementId, error);
                    return;
                }
                loaded.add(key(placementId, size));
                callback.onAdLoad(placementId);
            }
        });
    }

    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        if (!loaded.remove(key(placementId, size)))
            return null;
        return new VungleBanner(Vungle.appContext, placementId, callback);
    }
}
