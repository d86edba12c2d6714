/*
 * Stand-in for the Unity Ads SDK: UnityAds. initialize() completes on the main thread (each call
 * sets the listener); load() moves the placement through WAITING to READY (isReady
 * true), or to NO_FILL when its id contains "nofill", reporting each change to the listener there.
 * show() reports start, then finish COMPLETED, and the placement is no longer ready.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.concurrent.ConcurrentHashMap;

public final class UnityAds {
    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED, FILE_IO_ERROR, DEVICE_ID_ERROR, SHOW_ERROR, INTERNAL_ERROR
    }

    private static volatile IUnityAdsListener listener;
    private static volatile boolean initialized;
    private static final ConcurrentHashMap<String, PlacementState> states = new ConcurrentHashMap<String, PlacementState>();

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static String getVersion() {
        return "3.4.8";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isReady(String placementId) {
        return initialized && states.get(placementId) == PlacementState.READY;
    }

    /**
     * The game id, test mode and per-placement flag are ignored here, and initialization never
     * fails; the real SDK uses the game id to fetch the game's configuration from Unity's servers.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode, boolean enablePerPlacementLoad) {
        listener = adsListener;
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
            }
        });
    }

    public static void load(final String placementId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    if (listener != null)
                        listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "load " + placementId + " before initialize");
                    return;
                }
                // A load goes through WAITING, so a repeated no fill is reported as a change too.
                changeState(placementId, PlacementState.WAITING);
                // Here fill depends only on the placement id; the real SDK asks its ad server, so
                // any placement can end in no fill.
                PlacementState newState = placementId.contains("nofill") ? PlacementState.NO_FILL : PlacementState.READY;
                changeState(placementId, newState);
                if (newState == PlacementState.READY)
                    listener.onUnityAdsReady(placementId);
            }
        });
    }

    private static void changeState(String placementId, PlacementState newState) {
        PlacementState oldState = states.put(placementId, newState);
        if (oldState == null)
            oldState = PlacementState.NOT_AVAILABLE;
        if (oldState != newState && listener instanceof IUnityAdsExtendedListener)
            ((IUnityAdsExtendedListener) listener).onUnityAdsPlacementStateChanged(placementId, oldState, newState);
    }

    /**
     * This stub shows no ad and does not use the activity; the real SDK opens its own full-screen
     * ad activity and reports finish when that closes.
     */
    public static void show(Activity activity, final String placementId) {
        final boolean ready = isReady(placementId);
        states.put(placementId, PlacementState.NOT_AVAILABLE);
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    return;
                }
                listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
