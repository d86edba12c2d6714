/*
 * Fetches the advertising ID and the limit-ad-tracking flag from Play Services through reflection,
 * and caches the pair as one immutable object. The getters, refresh and forceUpdate all lead into
 * the synchronized updateIdfa. Only forceUpdate fetches again once a value is cached. A missing
 * client class or missing Play Services sets a lasting abandon flag, and from then on every update
 * does nothing. The lookup is refused on the main thread, so these methods yield a value only when
 * called from a background thread.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AdvertisingIdHolder {
    private final static String ADVERTISING_ID_CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Written only under the lock in updateIdfa but read without it by the getters, so volatile
     * makes a finished fetch visible to them. It stays null until a fetch returns at least one of
     * the two values.
     */
    private volatile AdvertisingIdInfo cachedInfo = null;
    /**
     * Read and written only inside the synchronized updateIdfa.
     */
    private boolean fetchAbandoned = false;

    private final ErrorLogger logger;

    AdvertisingIdHolder(ErrorLogger logger) {
        this.logger = logger;
    }

    @Nullable
    String getIdfa(Context context) {
        if (cachedInfo == null)
            updateIdfa(context, true);
        return cachedInfo == null ? null : cachedInfo.getId();
    }

    /**
     * Passes false, so a main-thread call returns false without logging an error. With nothing
     * cached the result is false.
     */
    boolean isTrackingLimited(Context context) {
        if (cachedInfo == null)
            updateIdfa(context, false);
        return cachedInfo != null && cachedInfo.isLimitAdTrackingEnabled();
    }

    public void refresh(Context context) {
        if (cachedInfo == null)
            updateIdfa(context, true);
    }

    private synchronized void updateIdfa(Context context, boolean reportErrors) {
        if (fetchAbandoned)
            return;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (reportErrors)
                logger.logError(ErrorCodes.SYSTEM_ERROR, "IdfaHolder.updateData was called on the main thread");
            return;
        }
        // Taken before the fetch, so the start and finish log events fire only for fetches made
        // while nothing is cached, not for forced refetches.
        final boolean firstFetch = cachedInfo == null;
        if (firstFetch && DebugOverrides.isStartLogEnabled())
            logger.logEvent("Start getting idfa");
        try {
            // The Play Services advertising id client is accessed via reflection
            final Class<?> clientClass = Class.forName(ADVERTISING_ID_CLIENT_CLASS);
            final Method getAdvertisingIdInfoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
            final Object adInfo = getAdvertisingIdInfoMethod.invoke(null, context);
            final Class<?> adInfoClass = adInfo.getClass();
            final Method getId = adInfoClass.getMethod("getId");
            String id = (String)getId.invoke(adInfo);
            final Method isLimitAdTrackingEnabled = adInfoClass.getMethod("isLimitAdTrackingEnabled");
            Boolean trackingLimited = (Boolean)isLimitAdTrackingEnabled.invoke(adInfo);
            // If both are null the cache stays empty and the next getter call tries again.
            // Otherwise a missing ID becomes "" and a missing flag becomes false. For example, id
            // null with flag TRUE caches ("", true), and getIdfa then returns "".
            if (id == null && trackingLimited == null)
                logger.logError(ErrorCodes.SYSTEM_ERROR, "Can't get neither idfa, nor trackingLimited flag");
            else {
                id = id == null ? "" : id;
                cachedInfo = new AdvertisingIdInfo(id, trackingLimited != null && trackingLimited);
            }
        } catch (ClassNotFoundException exception) {
            // Be silent if adInfo not found.
            fetchAbandoned = true;
        } catch (InvocationTargetException exception) {
            // Missing Play services stops further attempts; I/O errors are ignored
            if (exception.getCause() instanceof GooglePlayServicesNotAvailableException)
                fetchAbandoned = true;
            else if (!(exception.getCause() instanceof IOException))
                logger.logException(ErrorCodes.SYSTEM_ERROR, exception, "IdfaHolder.updateData");
        } catch (Exception exception) {
            logger.logException(ErrorCodes.SYSTEM_ERROR, exception, "IdfaHolder.updateData");
        }
        if (firstFetch && DebugOverrides.isStartLogEnabled())
            logger.logEvent("Finish getting idfa");
    }

    /**
     * Unlike refresh, this fetches even when a value is cached and replaces it on success. It
     * still does nothing after the fetch was abandoned or when called on the main thread.
     */
    void forceUpdate(Context context) {
        updateIdfa(context, true);
    }

    public static final class AdvertisingIdInfo {
        private final String id;
        private final boolean limitAdTracking;

        private AdvertisingIdInfo(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        String getId() {
            return id;
        }

        boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
