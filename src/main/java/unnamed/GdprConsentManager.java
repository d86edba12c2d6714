/*
 * Keeps the GDPR state as one immutable snapshot, made from the user's own choice, the consent
 * reported by the server and whether GDPR applies. The snapshot is persisted in a key-value cache
 * and rebuilt on every change. init sets the context. Until then, applicability is null and
 * consent is Unknown, whatever is stored. From the snapshot, the consent and three flags are
 * derived. A limited-ad-tracking advertising ID overrides consent to DoNotTrack. Every change and
 * every resume recomputes the derived values and notifies registered listeners only when one of
 * them has changed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import by.pellevan.med.UserGdprConsent;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public final class GdprConsentManager implements Lifecycle.LifecycleListener, PrivacyManager {
    private volatile Context context;
    private ConfigDefaults deviceInfo;
    private final AdvertisingIdHolder idfaProvider;
    private final VendorIdHolder idfvProvider;
    private final StorageRegistry cache;
    /**
     * Replaced whole, never changed in place, so a reader on another thread sees one consistent
     * snapshot.
     */
    private volatile ConsentState state;

    private final ArrayList<ConsentListener> listeners = new ArrayList<>();
    private final SdkContext services;

    /**
     * All unknown: no applicability, Unknown consents and zero timestamps, where zero means no
     * timestamp.
     */
    private static final ConsentState EMPTY_STATE = new ConsentState(null, UserGdprConsent.Unknown, 0L, UserGdprConsent.Unknown, 0L);
    private static final String USER_KEY = "user";
    /**
     * SERVER_KEY_PREFIX plus the key must equal the literal keys read in loadStoredState, such as
     * server_gdprConsent.
     */
    private static final String SERVER_KEY_PREFIX = "server_";

    // Last values reported to listeners, used to detect changes
    private Boolean lastGdprApplicable = null;
    private UserGdprConsent lastConsent = UserGdprConsent.Unknown;
    private boolean lastCanCollect = false;
    private boolean lastHasConsent = false;

    public GdprConsentManager(ConfigRepository configRepository, EventReporter reporter, SdkContext services) {
        this.state = EMPTY_STATE;
        this.services = services;
        this.idfaProvider = new AdvertisingIdHolder(reporter);
        this.idfvProvider = new VendorIdHolder(reporter);
        this.cache = configRepository.getCache();
    }
    /**
     * A missing stored value maps to Unknown; any other integer goes through
     * UserGdprConsent.valueOf.
     */
    private static UserGdprConsent consentFromInteger(Integer value) {
        return value == null ? UserGdprConsent.Unknown : UserGdprConsent.valueOf(value.intValue());
    }

    /**
     * Null becomes 0, which resolveTimestamp treats as no timestamp.
     */
    private static long longOrZero(Long value) {
        return value == null ? 0L : value;
    }

    /**
     * Must run before the getters give real values, because most of them return null or Unknown
     * while context is null.
     */
    public void init(ConfigDefaults deviceInfo) {
        context = services.contextReference.getAppContext();
        this.deviceInfo = deviceInfo;

        idfaProvider.getIdfa(context);

        // When the debug override is set, the stored values are not loaded: the state stays
        // EMPTY_STATE and no listener is notified here.
        if (!DebugOverrides.clearGdprConsentOnStart()) {
            loadStoredState();
        }
    }

    private void loadStoredState() {
        KeyValueCache cache = this.cache.getForClass(getClass());
        Boolean gdprApplicable = cache.getBoolean("isGdprApplicable");
        Integer consentInt = cache.getInteger("gdprConsent");
        Long consentTs = cache.getLong("gdprConsentTs");
        Integer serverInt = cache.getInteger("server_gdprConsent");
        Long serverTs = cache.getLong("server_gdprConsentTs");

        UserGdprConsent consent = consentFromInteger(consentInt);
        long timestamp = longOrZero(consentTs);
        UserGdprConsent serverConsent = consentFromInteger(serverInt);
        long serverTimestamp = longOrZero(serverTs);

        state = new ConsentState(gdprApplicable, consent, timestamp, serverConsent, serverTimestamp);
        updateAndNotify();
    }

    /**
     * The last values are overwritten before listeners run, so a listener that triggers another
     * update is compared against the new values.
     */
    private void updateAndNotify() {
        Boolean newGdprApplicable = this.isGdprApplicable();
        Boolean lastGdprApplicable = this.lastGdprApplicable;
        UserGdprConsent newConsent = this.getCurrentGdprConsent();
        UserGdprConsent lastConsent = this.lastConsent;
        boolean newCanCollect = this.canCollectPersonalInfo();
        boolean lastCanCollect = this.lastCanCollect;
        boolean newHasConsent = this.hasGdprConsent();
        boolean lastHasConsent = this.lastHasConsent;

        this.lastGdprApplicable = newGdprApplicable;
        this.lastConsent = newConsent;
        this.lastCanCollect = newCanCollect;
        this.lastHasConsent = newHasConsent;

        // Four derived values are compared, not the raw state, so for example a new server
        // timestamp with the same resulting consent notifies nobody.
        if (lastGdprApplicable != newGdprApplicable || lastConsent != newConsent || lastCanCollect != newCanCollect || lastHasConsent != newHasConsent) {
            ArrayList<ConsentListener> listeners;
            // Listeners run on a copy made under the lock, so a listener can add or remove
            // listeners during its callback.
            synchronized (this.listeners) {
                listeners = new ArrayList<>(this.listeners);
            }

            for(ConsentListener r : listeners){
                r.onConsentChanged();
            }
        }
    }

    /**
     * Return true if the GDPR rule is applicable to the user. **/
    @Override
    public Boolean isGdprApplicable() {
        if (context == null) {
            return null;
        }

        return state.gdprApplicable;
    }

    /**
     * Return the current GDPR consent given by the user. **/
    public UserGdprConsent getCurrentGdprConsent() {
        return applyTrackingLimit(state.resolveConsent());
    }

    /**
     * Order of checks: no context gives Unknown, a limited-tracking advertising ID gives
     * DoNotTrack, and only then is the stored consent used.
     */
    private UserGdprConsent applyTrackingLimit(UserGdprConsent consent) {
        if (context == null) {
            return UserGdprConsent.Unknown;
        }

        if (idfaProvider.isTrackingLimited(context)) {
            return UserGdprConsent.DoNotTrack;
        } else {
            return consent;
        }
    }

    /** Return true if personal information can be collected. **/
    @Override
    public boolean canCollectPersonalInfo() {
        // Trace: Denied or DoNotTrack gives false; applicability FALSE gives true, even with
        // Unknown consent; applicability TRUE or null gives true only for Granted.
        Boolean gdprApplicable = this.isGdprApplicable();
        UserGdprConsent consent = getCurrentGdprConsent();
        if (consent == UserGdprConsent.Denied || consent == UserGdprConsent.DoNotTrack) {
            return false;
        }
        if (gdprApplicable == Boolean.FALSE) {
            return true;
        }
        return consent == UserGdprConsent.Granted;
    }

    /**
     * Return true if the GDPR consent is granted. **/
    @Override
    public boolean hasGdprConsent() {
        return getCurrentGdprConsent() == UserGdprConsent.Granted;
    }

    /** Return the timestamp of the GDPR consent. **/
    public long getCurrentGdprConsentTimestamp() {
        return state.resolveTimestamp();
    }

    /** Confirm the GDPR consent has been granted by the user. **/
    public void grantGdprConsent() {
        saveConsent(UserGdprConsent.Granted);
        services.server.grantGdprConsent();
    }

    /** Confirm the GDPR consent has been denied by the user. **/
    public void revokeGdprConsent() {
        saveConsent(UserGdprConsent.Denied);
        services.server.revokeGdprConsent();
    }

    private void saveConsent(UserGdprConsent newConsent) {
        // Stored in seconds, not milliseconds.
        long consentTs = System.currentTimeMillis() / 1000;
        KeyValueCache cache = this.cache.getForClass(getClass());
        cache.edit()
                .putInteger("gdprConsent", newConsent.getValue())
                .putLong("gdprConsentTs", consentTs)
                .apply();
        // Only the user's consent and timestamp change; the server part and applicability are
        // kept, and only the user keys are written to the cache.
        state = new ConsentState(state.gdprApplicable, newConsent, consentTs, state.serverConsent, state.serverTimestamp);
        updateAndNotify();
    }

    /** Force the refresh of the IDFA. **/
    public void refresh() {
        if (context == null) {
            return;
        }

        idfaProvider.refresh(context);
    }

    @Override
    public void onResume(Activity activity) {
        // The tracking setting may have changed while the app was paused, so the derived values
        // are recomputed.
        idfaProvider.forceUpdate(activity);
        updateAndNotify();
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void addConsentListener(final ConsentListener r) {
        // A listener that is already registered is not added twice.
        synchronized (listeners) {
            if (!listeners.contains(r)) {
                listeners.add(r);
            }
        }
    }

    @Override
    public void removeConsentListener(final ConsentListener r) {
        synchronized (listeners) {
            listeners.remove(r);
        }
    }

    /**
     * Stores the server's view of the player: user data, server consent and its timestamp, and
     * applicability.
     */
    public void setPlayerData(PrivacyInfo privacyInfo, JsonObject user) {
        KeyValueCache cache = this.cache.getForClass(getClass());
        Boolean gdprApplicable = cache.getBoolean("isGdprApplicable");
        // A cached TRUE is never lowered. For example, cached TRUE and server false gives TRUE,
        // while cached null or FALSE takes the server's value.
        if (gdprApplicable != Boolean.TRUE) {
            gdprApplicable = privacyInfo.isGdprApplicable();
        }
        cache.edit()
                .putJsonObject(USER_KEY, user)
                .putInteger(SERVER_KEY_PREFIX + "gdprConsent", privacyInfo.getGdprConsent().getValue())
                .putLong(SERVER_KEY_PREFIX + "gdprConsentTs", privacyInfo.getGdprConsentTs())
                .putBoolean("isGdprApplicable", gdprApplicable)
                .apply();
        // The user's own consent and timestamp are kept, so a local choice still wins over the
        // server consent when resolving.
        state = new ConsentState(gdprApplicable, state.consent, state.timestamp, privacyInfo.getGdprConsent(), privacyInfo.getGdprConsentTs());
        updateAndNotify();
    }

    public String getIdfa() {
        if (context != null) {
            return idfaProvider.getIdfa(context);
        }
        return null;
    }

    /**
     * The device ID from deviceInfo is used when present; the vendor-ID holder is asked only when
     * it is absent and init has set the context.
     */
    public String getIdfv() {
        String res = deviceInfo != null ? deviceInfo.getDeviceId() : null;
        if (res == null && context != null) {
            res = idfvProvider.getIdfv(context);
        }

        return res;
    }

    /**
     * An immutable snapshot; gdprApplicable may be null when applicability was never stored.
     */
    static final class ConsentState {
        private final Boolean gdprApplicable;
        private final UserGdprConsent consent;
        private final long timestamp;
        private final UserGdprConsent serverConsent;
        private final long serverTimestamp;

        ConsentState(Boolean gdprApplicable,
                     UserGdprConsent consent,
                     long timestamp,
                     UserGdprConsent serverConsent,
                     long serverTimestamp) {
            this.gdprApplicable = gdprApplicable;
            this.consent = consent;
            this.timestamp = timestamp;
            this.serverConsent = serverConsent;
            this.serverTimestamp = serverTimestamp;
        }

        /**
         * The user's choice wins unless it is null or Unknown. For example, user Unknown with
         * server Granted resolves to Granted.
         */
        UserGdprConsent resolveConsent() {
            if (consent == null || consent == UserGdprConsent.Unknown) {
                return serverConsent;
            }
            return consent;
        }

        /**
         * Resolved apart from the consent: a user timestamp of 0 falls back to the server
         * timestamp.
         */
        long resolveTimestamp() {
            return timestamp == 0L ? serverTimestamp : timestamp;
        }
    }
}
