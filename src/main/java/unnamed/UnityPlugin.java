/*
 * Holds the Unity Ads state shared by all Unity adapters. It initializes the SDK, caches each
 * placement's last known state, and routes Unity's single global listener to the one adapter
 * registered per placement id. loadPlacement answers straight from the cache when the state is
 * READY or DISABLED; otherwise it marks the placement WAITING and asks Unity to load, and the
 * answer comes later through onUnityAdsPlacementStateChanged, which updates the cache and notifies
 * the adapter. Reconnecting reloads waiting placements and reruns init, and each resume schedules
 * an expiry check. init has to run before reinit, which relies on initOperation.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import by.pellevan.med.LogLevel;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UnityPlugin {

    /**
     * Describes the network, the adapter's build number and the linked SDK version; the
     * initializer config and the mediation metadata are both derived from it.
     */
    public static final PluginConfig pluginConfig = new PluginConfig(
            AdNetwork.UnityAds,
            2020041604,
            UnityAds.getVersion()
    );

    /**
     * Written from Unity callbacks and read by adapters, hence concurrent. The cached value can
     * differ from Unity's own: show writes NOT_AVAILABLE early, an offline NO_FILL is stored as
     * WAITING, and expireChecker can downgrade READY.
     */
    private static final ConcurrentHashMap<String, UnityAds.PlacementState> placementStates = new ConcurrentHashMap<String, UnityAds.PlacementState>();
    /**
     * Set by the init-type errors in onUnityAdsError and cleared by loadPlacement once Unity
     * reports it is initialized.
     */
    private static volatile boolean initFailed = false;

    private static volatile ServerLog logger;
    private static volatile ConnectivityMonitor connectivityMonitor;

    /**
     * Runs after resume. If the SDK reports that it is not initialized, every cached READY
     * placement becomes NOT_AVAILABLE and its adapter is told the ad expired.
     */
    private static final Runnable expireChecker = new Runnable() {
        @Override
        public void run() {
            if (UnityAds.isInitialized()){
                return;
            }

            // Iterates over a snapshot; replace with the expected READY value leaves alone any
            // entry that a callback changed in the meantime, and such an entry's listener is not
            // notified.
            HashMap<String, UnityAds.PlacementState> copy = new HashMap<String, UnityAds.PlacementState>(placementStates);
            Iterator iter = copy.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, UnityAds.PlacementState> pair = (Map.Entry) iter.next();
                if (pair.getValue() == UnityAds.PlacementState.READY){
                    logEvent("Unity expired "+pair.getKey());
                    boolean replaced = placementStates.replace(pair.getKey(), pair.getValue(), UnityAds.PlacementState.NOT_AVAILABLE);
                    if (replaced) {
                        notifyExpired(pair.getKey());
                    }
                }
            }
        }
    };

    private static final UnityAdsListener listener = new UnityAdsListener();
    /**
     * Captures the Activity and app id from the last init so reinit can repeat the same initialize
     * call.
     */
    private static Runnable initOperation;

    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(
                pluginConfig,
                UnityAdapterInitializer.FACTORY,
                UnityBannerAdapter.FACTORY,
                UnityInterstitialAdapter.FACTORY,
                UnityRewardedAdapter.factory
        );
    }

    /**
     * All three conditions must hold; a READY state cached before an init failure therefore still
     * reads as not ready.
     */
    static boolean isPlacementReady(String placementId) {
        return !initFailed
				&& UnityAds.isInitialized()
				&& placementStates.get(placementId) == UnityAds.PlacementState.READY;
    }

	static String getPlacementState(String placementId){

		if (initFailed) {
			return "_isFailedToInitialize";
		}

		if (!UnityAds.isInitialized()) {
			return "!UnityAds.isInitialized()";
		}

		UnityAds.PlacementState placementState = placementStates.get(placementId);
		return placementState == null ? "null" : placementState.toString();
	}

    /**
     * Example: a cached NO_FILL with the SDK initialized skips the switch, is replaced by WAITING,
     * and a new load is issued.
     */
    static void loadPlacement(String placementId) {
        // Clears a stale failure flag once the SDK has come up after all.
        if (UnityAds.isInitialized()) {
            initFailed = false;
        }

        if (initFailed || !UnityAds.isInitialized()){
            reinit();
        }

        // Still failed after reinit, which is possible if the initialize call reports its failure
        // synchronously, so the adapter gets no fill instead of a load.
        if (initFailed) {
            notifyNoFill(placementId);
            return;
        }

        UnityAds.PlacementState state = placementStates.get(placementId);

        // Only READY and DISABLED are answered from the cache; a missing, WAITING, NO_FILL or
        // NOT_AVAILABLE state, or an SDK that is not initialized, leads to a fresh load.
        if (UnityAds.isInitialized() && state != null && state != UnityAds.PlacementState.WAITING && state != UnityAds.PlacementState.NO_FILL && state != UnityAds.PlacementState.NOT_AVAILABLE) {
            switch (state) {
                case READY:
                    notifyReady(placementId);
                    break;
                case DISABLED:
                    notifyFetchError(placementId, state);
                    break;
                default:
                    throw new IllegalStateException(String.format("Unknown UnityAds.PlacementState %s", state.toString()));
            }
        } else {
        	// Store WAITING before loading so the cached state reflects the pending request
            if (state == null){
                placementStates.putIfAbsent(placementId, UnityAds.PlacementState.WAITING);
            } else {
                // The replace is conditional, so a state written by a Unity callback in between is
                // not overwritten.
                placementStates.replace(placementId, state, UnityAds.PlacementState.WAITING);
            }
            UnityAds.load(placementId);
        }
    }

    public static void show(Activity activity, String placementId) {
    	// Mark the placement as unavailable right away, before Unity reports its new state
        placementStates.put(placementId, UnityAds.PlacementState.NOT_AVAILABLE);

        UnityAds.show(activity, placementId);
    }


    /**
     * Synchronized with reinit so initOperation is never read while it is being replaced.
     */
    static synchronized void init(final Activity activity, final String appId, final AdDependencies context){
    	// The application context outlives the Activity and is used for metadata and consent
    	// writes.
    	final Context appContext = activity.getApplicationContext();

        logger = context.log;
        connectivityMonitor = context.connectivity;

        PrivacyManager.ConsentListener gdprListener = new PrivacyManager.ConsentListener() {
            @Override
            public void onConsentChanged() {
                applyGdprConsent(appContext, context.privacy);
            }
        };

        initOperation = new Runnable() {

            @Override
            public void run() {
                UnityAds.initialize(
                        activity,
                        appId,
                        listener,
                        DebugOverrides.isNetworkInTestMode(AdNetwork.UnityAds),
                        true
                );
            }
        };
    	// Mediation and consent metadata are committed before initialize runs, so the SDK has them
    	// at startup.
    	setMediationMetaData(appContext);
        gdprListener.onConsentChanged();
        // Later consent changes rewrite the GDPR metadata through the same listener.
        context.privacy.addConsentListener(gdprListener);
		initOperation.run();

        // After a reconnect, placements left WAITING, including offline NO_FILLs stored as
        // WAITING, are reloaded and initialize is called again.
        connectivityMonitor.addListener(new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnected() {
                for (Map.Entry<String, UnityAds.PlacementState> entry : placementStates.entrySet()) {
                    if (entry.getValue() == UnityAds.PlacementState.WAITING) {
                        UnityAds.load(entry.getKey());
                    }
                }
                reinit();
            }

            @Override
            public void onDisconnected() {
            }
        });

        context.lifecycle.addListener(new Lifecycle.LifecycleListener() {
            @Override
            public void onResume(Activity activity) {
                // The expiry check runs one second after each resume, on the dependencies'
                // handler.
                context.handler.postDelayed(expireChecker, 1000);
            }

            @Override
            public void onPause(Activity activity) {
            }
        });
    }

    private static synchronized void reinit(){
        Runnable operation = initOperation;

        if (operation == null){
            logError(ErrorCodes.ILLEGAL_STATE, "Calling UnityPlugin.reinit when _initOp is null");
            return;
        }

        operation.run();
    }

    /**
     * Groups Unity errors into numeric codes: the two show errors share one value, the four init
     * failures share another, and any error not listed gets the default.
     */
    static int toErrorCode(UnityAds.UnityAdsError unityAdsError){
        switch (unityAdsError){
            case NOT_INITIALIZED:
               return -900;

            case VIDEO_PLAYER_ERROR:
            case SHOW_ERROR:
                return 1;

            case INVALID_ARGUMENT:
                return -100;

            case INITIALIZE_FAILED:
            case INIT_SANITY_CHECK_FAIL:
            case AD_BLOCKER_DETECTED:
            case DEVICE_ID_ERROR:
                    return 2;

            default:
                return 100;
        }
    }

    /**
     * Before init sets logger, errors fall back to the local logger.
     */
    private static void logError(int code, String message){
        if (logger != null){
            logger.logError(AdNetwork.UnityAds, code, message);
        } else {
            MedLogger.log(LogLevel.Error, message);
        }
    }
    private static void logException(Exception e, String message){
        if (logger != null){
            logger.logException(AdNetwork.UnityAds, e, message);
        } else {
            MedLogger.log(LogLevel.Error, "", e);
        }
    }
    private static void logEvent(String message){
        if (logger != null){
            logger.logEvent(AdNetwork.UnityAds, message);
        } else {
            MedLogger.log(LogLevel.Info, message);
        }
    }
    /**
     * Always logs locally, even after init, and is used for high-volume callbacks.
     */
    private static void logInfo(String message){
        MedLogger.log(LogLevel.Info, message);
    }

    /**
     * One listener per placement id: a later addListener for the same id replaces the earlier one.
     * Access is guarded by locking on the map itself.
     */
    private static final HashMap<String, UnityAdsEventListener> placementListeners = new HashMap<String, UnityAdsEventListener>();

    static void addListener(String placementId, UnityAdsEventListener listener){

        synchronized (placementListeners) {
            placementListeners.put(placementId, listener);
        }
    }

    /**
     * Compares by identity, so an adapter cannot unregister a newer listener for its placement.
     */
    static void removeListener(String placementId, UnityAdsEventListener listener){

        synchronized (placementListeners) {
            UnityAdsEventListener l = placementListeners.get(placementId);
            if (l == listener) {
                placementListeners.remove(placementId);
            }
        }
    }

    private static void notifyNoFill(final String placementId) {
        dispatchToPlacement(placementId, new ListenerAction() {
            @Override
            public void invoke(UnityAdsEventListener listener) {
                listener.onUnityAdsNoFill();
            }
        });
    }

    private static void notifyFetchError(final String placementId, final UnityAds.PlacementState state) {
        dispatchToPlacement(placementId, new ListenerAction() {
            @Override
            public void invoke(UnityAdsEventListener listener) {
                String s = String.format("UnityAd %s state is %s", placementId, state.toString());
                listener.onUnityAdsFetchError(s);
            }
        });
    }

    private static void notifyAllFetchError(final UnityAds.UnityAdsError error, final String message){
        final String errorMsg =  String.format("%s: %s", error.toString(), message);
        dispatchToAll(new ListenerAction() {
            @Override
            public void invoke(UnityAdsEventListener listener) {
                listener.onUnityAdsFetchError(errorMsg);
            }
        });
    }

    private static void notifyAllShowError(final UnityAds.UnityAdsError error, final String message){
        dispatchToAll(new ListenerAction() {
            @Override
            public void invoke(UnityAdsEventListener listener) {
                listener.onUnityAdsShowError(error, message);
            }
        });
    }

    private static void notifyReady(String placementId){
        dispatchToPlacement(placementId, new ListenerAction() {
            @Override
            public void invoke(UnityAdsEventListener listener) {
                listener.onUnityAdsReady();
            }
        });
    }

    private static void notifyExpired(String placementId){
        dispatchToPlacement(placementId, new ListenerAction() {
            @Override
            public void invoke(UnityAdsEventListener listener) {
                listener.onUnityAdsExpired();
            }
        });
    }

    /**
     * The listener is looked up under the lock but invoked after the lock is released, so other
     * threads registering listeners are not held up by listener code.
     */
    private static void dispatchToPlacement(String placementId, ListenerAction action){
        final UnityAdsEventListener listener;
        synchronized (placementListeners){
            listener = placementListeners.get(placementId);
            if (listener == null){
                return;
            }
        }

        final List<UnityAdsEventListener> listeners = Collections.singletonList(listener);

        dispatchTo(listeners, action);
    }

    /**
     * Used for Unity errors that carry no placement id. The set collapses duplicates, so an
     * adapter registered under two ids is notified once.
     */
    private static void dispatchToAll(ListenerAction action){
        final Set<UnityAdsEventListener> listeners = new HashSet<UnityAdsEventListener>();
        synchronized (placementListeners){
            Iterator iter = placementListeners.entrySet().iterator();
            while (iter.hasNext()){
                Map.Entry<String, UnityAdsEventListener> pair = (Map.Entry) iter.next();

                UnityAdsEventListener listener = pair.getValue();
                listeners.add(listener);
            }
        }

        if (!listeners.isEmpty()){
            dispatchTo(listeners, action);
        }
    }

    /**
     * An exception from one listener is logged under its class name and does not stop delivery to
     * the others.
     */
    private static void dispatchTo(Collection<UnityAdsEventListener> listeners, ListenerAction action){

        for (UnityAdsEventListener listener : listeners) {
            try {
                action.invoke(listener);
            } catch (Exception e) {
                logException(e, listener.getClass().getSimpleName());
            }
        }
    }

    interface ListenerAction {
        void invoke(UnityAdsEventListener listener);
    }

    /**
     * The single instance given to UnityAds.initialize; every callback is logged and then
     * translated into a per-placement or an all-listener notification.
     */
    static class UnityAdsListener implements IUnityAdsExtendedListener {

        private UnityAdsListener() {
        }

        @Override
        public void onUnityAdsClick(final String placementId) {
            logInfo("onUnityAdsClick " + placementId);
            dispatchToPlacement(placementId, new ListenerAction() {
                @Override
                public void invoke(UnityAdsEventListener listener) {
                    listener.onUnityAdsClick();
                }
            });
        }

        @Override
        public void onUnityAdsPlacementStateChanged(final String placementId, UnityAds.PlacementState oldPlacementState, UnityAds.PlacementState newPlacementState) {
            logInfo(String.format("onUnityAdsPlacementStateChanged %s %s %s", placementId, oldPlacementState.toString(), newPlacementState.toString()));

            // Repeated states are ignored, so the cache and listeners only see real transitions.
            if (oldPlacementState == newPlacementState) {
                return;
            }

            // After an init failure, each change is reported as a NOT_AVAILABLE fetch error and is
            // not cached.
            if (initFailed) {
                notifyFetchError(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
                return;
            }

            // A NO_FILL while offline is treated as still waiting
            if (newPlacementState == UnityAds.PlacementState.NO_FILL && connectivityMonitor != null && !connectivityMonitor.isConnected()) {
                newPlacementState = UnityAds.PlacementState.WAITING;
            }

            // The cache is updated before any notification, so a listener that calls
            // isPlacementReady sees the new state.
            placementStates.put(placementId, newPlacementState);

            if (newPlacementState == UnityAds.PlacementState.READY) {
                // Unity's own readiness check must agree; otherwise the placement is reported as
                // no fill, and an error is logged unless the id contains "banner" in any case.
                if (UnityAds.isReady(placementId)) {
                    notifyReady(placementId);
                } else {
                    if (!placementId.toLowerCase(Locale.ENGLISH).contains("banner")){
                        String message = "Unity "+placementId+" became READY, but UnityAds.isReady returned false";
                        logError(ErrorCodes.PLUGIN_INTERNAL_ERROR, message);
                    }
                    notifyNoFill(placementId);
                }
            } else if (oldPlacementState == UnityAds.PlacementState.READY) {
                notifyExpired(placementId);
            } else if (newPlacementState == UnityAds.PlacementState.NO_FILL) {
                notifyNoFill(placementId);
            } else if (newPlacementState == UnityAds.PlacementState.WAITING) {
                // nothing to do
            } else {
                // Reached for the remaining states, such as DISABLED or NOT_AVAILABLE, which are
                // reported as fetch errors naming the state.
                notifyFetchError(placementId, newPlacementState);
            }
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            // Only logged; readiness is taken from onUnityAdsPlacementStateChanged instead.
            logInfo("onUnityAdsReady " + placementId);
        }

        @Override
        public void onUnityAdsStart(final String placementId) {
            logEvent("UnityListener.onUnityAdsStart "+placementId);
            dispatchToPlacement(placementId, new ListenerAction() {
                @Override
                public void invoke(UnityAdsEventListener listener) {
                    listener.onUnityAdsStart();
                }
            });
        }

        @Override
        public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
            logEvent(String.format("UnityListener.onUnityAdsFinish(%s, %s)", placementId, finishState.toString()));
            dispatchToPlacement(placementId, new ListenerAction() {
                @Override
                public void invoke(UnityAdsEventListener listener) {
                    listener.onUnityAdsFinish(finishState);
                }
            });
        }

        /**
         * Errors carry no placement id, so each category goes to every registered listener as a
         * fetch error, a show error, or both; adapters filter by whether they are showing.
         */
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            switch (error){
                case NOT_INITIALIZED:
                    logError(ErrorCodes.ILLEGAL_STATE, String.format("Unity %s: %s", error.toString(), message));
                    notifyAllFetchError(error, message);
                    break;

                case VIDEO_PLAYER_ERROR:
                case SHOW_ERROR:
                    logEvent(String.format("Unity %s: %s", error.toString(), message));
                    notifyAllShowError(error, message);
                    break;

                case INVALID_ARGUMENT:
                    logError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, String.format("Unity %s: %s", error.toString(), message));
                    notifyAllFetchError(error, message);
                    notifyAllShowError(error, message);
                    break;

                case INITIALIZE_FAILED:
                case INIT_SANITY_CHECK_FAIL:
                case AD_BLOCKER_DETECTED:
                case DEVICE_ID_ERROR:
                    // With this flag set, isPlacementReady returns false and the next
                    // loadPlacement call reruns init before loading.
                    initFailed = true;
                    logError(ErrorCodes.PLUGIN_INIT_ERROR, String.format("Unity %s: %s", error.toString(), message));
                    notifyAllFetchError(error, message);
                    break;

                case FILE_IO_ERROR:
                case INTERNAL_ERROR:
                    logEvent(String.format("Unity %s: %s", error.toString(), message));
                    notifyAllFetchError(error, message);
                    notifyAllShowError(error, message);
                    break;

                default:
                    logError(ErrorCodes.UNKNOWN_ENUM_VALUE, String.format("Unity %s: %s", error.toString(), message));
                    break;
            }
        }
    }

    private static void applyGdprConsent(Context context, PrivacyManager privacy){
        // Consent metadata is written only when GDPR applies (exactly TRUE, so null does not
        // count) or when consent has been recorded; the value written is canCollectPersonalInfo.
        if (privacy.isGdprApplicable() == Boolean.TRUE || privacy.hasGdprConsent()){
            boolean canShowPersonalizedAds = privacy.canCollectPersonalInfo();

            MetaData gdprMetaData = new MetaData(context.getApplicationContext());
            gdprMetaData.set("gdpr.consent", canShowPersonalizedAds);
            gdprMetaData.commit();
        }
    }

    private static void setMediationMetaData(Context context){
        MediationMetaData mediationMetaData = new MediationMetaData(context);
        mediationMetaData.setName("SayMed");
        mediationMetaData.setVersion(SdkConstants.SDK_CANONICAL_VERSION);

        mediationMetaData.set("adapter_version", pluginConfig.getCanonicalPluginVersion());
        mediationMetaData.commit();
    }

    /**
     * One counter is shared by shown and missed impressions, so a show, a miss and another show
     * get ordinals 1, 2 and 3.
     */
    private static int ordinal = 0;

    static void setOrdinal(Context context){
        MediationMetaData mediationMetaData = new MediationMetaData(context);
        int ordinal = ++UnityPlugin.ordinal;
        mediationMetaData.setOrdinal(ordinal);
        mediationMetaData.commit();
    }

    static void setMissedImpressionOrdinal(Context context){
        MediationMetaData mediationMetaData = new MediationMetaData(context);
        int ordinal = ++UnityPlugin.ordinal;
        mediationMetaData.setMissedImpressionOrdinal(ordinal);
        mediationMetaData.commit();
    }
}
