/*
 * Stand-in for the Vungle SDK: Vungle. init() succeeds on the main thread; with no dashboard behind
 * it, every non-empty placement id is valid once init has succeeded. loadAd() answers there: onAdLoad
 * with canPlayAd true, or error 1 (no fill) when the placement id contains "nofill". playAd() reports
 * start, rewarded, end, and uses the ad up.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    static volatile Context appContext;
    private static volatile boolean initialized;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The app id and settings are ignored, and init never fails in this stub; the SDK registers
     * the app id with Vungle's servers.
     */
    public static void init(String appId, Context context, final InitCallback callback, VungleSettings settings) {
        appContext = context.getApplicationContext();
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    /** The stand-in serves the same ads with or without consent, so it is not kept. */
    public static void updateConsentStatus(Consent status, String messageVersion) {
    }

    private static final Collection<String> validPlacements = new AbstractSet<String>() {
        @Override
        public boolean contains(Object o) {
            return initialized && o instanceof String && !((String) o).isEmpty();
        }

        @Override
        public Iterator<String> iterator() {
            return loaded.iterator();
        }

        @Override
        public int size() {
            return loaded.size();
        }
    };

    /**
     * Iterating this collection gives only the loaded placements, while contains accepts any
     * non-empty id after init; the SDK's collection lists the placements configured for the app.
     */
    public static Collection<String> getValidPlacements() {
        return validPlacements;
    }

    /**
     * Null when the placement can be loaded, else the error the SDK reports: 9 before init, 1 (no
     * fill) for a placement id that contains "nofill".
     */
    static VungleException loadError(String placementId) {
        if (!initialized) return new VungleException(9);
        if (placementId.contains("nofill")) return new VungleException(1);
        return null;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                VungleException error = loadError(placementId);
                if (error != null) {
                    callback.onError(placementId, error);
                    return;
                }
                loaded.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * No ad is shown and config is ignored; the callbacks arrive one after another in a single
     * main-thread task, where the SDK plays the ad in its own activity.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean playable = loaded.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                if (!playable) {
                    callback.onError(placementId, new VungleException(10));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdRewarded(placementId);
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }
}
