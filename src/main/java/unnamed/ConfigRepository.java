/*
 * Keeps the mediation configuration (per-network init configs, waterfalls and the downstream
 * config) in in-memory maps backed by the key-value store that StorageRegistry hands out for this
 * class, so values written in one run can be read back in a later one. Writers update both the map
 * and the store in one editor batch. Readers look in memory first, then parse the stored JSON and
 * keep the result. A small refresh protocol (refreshing, runWithFreshWaterfall, ready) holds jobs
 * for a waterfall until its refresh completes. init must run before getBannerRefreshIntervalMillis
 * falls back to defaults, since defaults stays null until then.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class ConfigRepository {
    /**
     * hasInitialConfigs treats the presence of this key as the sign that initial configs were
     * stored; setPlayerData is what writes it here.
     */
    private static final String USER_KEY = "user";
    private static final String DOWNSTREAM_KEY = "downstreamConfig";

    private ConfigDefaults defaults;
    private final ErrorLogger logger;
    private final WaterfallMiddleware waterfallMiddleware;

    /**
     * In-memory view of the init configs, filled only by setInitConfigs; getInitConfig reads the
     * store when a network is missing here.
     */
    private final HashMap<AdNetwork, PluginResponse> initConfigs = new HashMap<AdNetwork, PluginResponse>();
    /**
     * Waterfalls by id, used as a memo over the store; removeRtbLineItemsFromWaterfall may replace
     * or drop entries here without touching the store.
     */
    private final HashMap<String, WaterfallData> waterfalls = new HashMap<String, WaterfallData>();

    /**
     * Stays null until setDownStreamConfig runs or loadDownstreamConfig parses a stored value.
     */
    private DownstreamConfig downstream = null;

    /**
     * A key present here means a refresh of that waterfall is in progress, and its list holds the
     * jobs waiting for it; an absent key means jobs run at once.
     */
    private final HashMap<String, ArrayList<Runnable>> pendingCallbacks = new HashMap<String, ArrayList<Runnable>>();

    private final StorageRegistry cache;

    /**
     * For a network whose getValue() is "x" the store key is "init/x", so init entries never clash
     * with "waterfalls/..." or the two fixed keys.
     */
    private static String initConfigKey(@NonNull AdNetwork pluginNetwork) {
        return "init/" + pluginNetwork.getValue();
    }

    private static String waterfallKey(@NonNull String waterfallId) {
        return "waterfalls/" + waterfallId;
    }

    public ConfigRepository(@NonNull ErrorLogger logger, @NonNull WaterfallMiddleware waterfallMiddleware) {
        this.logger = logger;
        this.waterfallMiddleware = waterfallMiddleware;
        this.cache = new StorageRegistry("MAIN", logger);
    }

    /**
     * Must run before reads or writes that need the Context-backed store, and before any banner
     * interval lookup that falls back to defaults.
     */
    public void init(@NonNull Context applicationContext, @NonNull ConfigDefaults defaults) {
        this.defaults = defaults;
        cache.init(applicationContext);
    }

    public boolean hasInitialConfigs() {
        return cache.getForClass(getClass()).contains(USER_KEY);
    }

    /**
     * All entries go into one editor and are applied together at the end; a network that appears
     * twice in the list keeps its last response in both memory and store.
     */
    public void setInitConfigs(@NonNull List<PluginResponse> initConfigs) {
        KeyValueCache.CacheEditor editor = cache.getForClass(getClass()).edit();
        for (PluginResponse pluginResponse : initConfigs) {
            this.initConfigs.put(pluginResponse.getPluginNetwork(), pluginResponse);
            editor.putJsonObject(initConfigKey(pluginResponse.getPluginNetwork()), pluginResponse.getJson());
        }
        editor.apply();
    }

    @Nullable
    public JsonObject getInitConfig(@NonNull AdNetwork pluginNetwork) {
        // A value found only in the store is wrapped for this call but not put into initConfigs,
        // so later calls for that network read the store again.
        PluginResponse pluginInit = initConfigs.get(pluginNetwork);
        if (pluginInit == null) {
            JsonObject jsonObject = cache.getForClass(getClass()).getJsonObject(initConfigKey(pluginNetwork));
            if (jsonObject == null) {
                return null;
            }
            pluginInit = new PluginResponse(pluginNetwork, jsonObject);
        }
        return pluginInit.getJson();
    }

    public boolean hasInitConfig(@NonNull AdNetwork pluginNetwork) {
        return getInitConfig(pluginNetwork) != null;
    }

    public void setPlayerData(@NonNull PrivacyInfo privacyInfo, @NonNull JsonObject json) {
        cache.getForClass(getClass()).edit().putJsonObject(USER_KEY, json).apply();
    }

    /**
     * Passing a null json removes the stored key in both shown cache types, while the in-memory
     * downstream still takes the new object.
     */
    public void setDownStreamConfig(@NonNull DownstreamConfig downstream, @Nullable JsonObject json) {
        this.downstream = downstream;
        cache.getForClass(getClass()).edit().putJsonObject(DOWNSTREAM_KEY, json).apply();
    }

    /**
     * Each lookup goes through loadWaterfall, so found waterfalls get memoized as a side effect;
     * an empty list yields true.
     */
    public boolean hasAllWaterfalls(List<WaterfallRequest> wfDataList) {
        for (WaterfallRequest wfData : wfDataList) {
            if (loadWaterfall(wfData.getWaterfallId()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The memory map is keyed by the waterfall's own id while the store key comes from the JSON's
     * id, so the two need to agree for a later cold load to find the same entry.
     */
    public void setWaterfalls(@NonNull WaterfallResponse decoded) {
        KeyValueCache.CacheEditor editor = cache.getForClass(getClass()).edit();
        for (WaterfallResponse.WaterfallEntry entry : decoded.getWaterfalls()) {
            WaterfallData wf = entry.getWaterfall();
            WaterfallResponse.WaterfallJson json = entry.getJson();
            waterfalls.put(wf.getId(), wf);
            editor.putJsonObject(waterfallKey(json.getWaterfallId()), json.getJson());
        }
        editor.apply();
    }

    /**
     * Same as the two-argument form with the modifier applied.
     */
    @Nullable
    public WaterfallData getWaterfallDataForId(@NonNull String waterfallId) {
        return getWaterfallDataForId(waterfallId, true);
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public WaterfallData getWaterfallDataForId(@NonNull String waterfallId, boolean applyModifier) {
        WaterfallData wf = loadWaterfall(waterfallId);
        // With the flag off, the loaded waterfall is returned as is. Otherwise waterfallMiddleware
        // decides what is returned.
        return (wf == null || !applyModifier)
            ? wf
            : waterfallMiddleware.modifyWaterfall(wf);
    }

    /**
     * Only a non-null parse result is memoized, so a missing or unparsable entry is looked up in
     * the store again on the next call.
     */
    @Nullable
    private WaterfallData loadWaterfall(@NonNull String waterfallId) {
        WaterfallData wf = waterfalls.get(waterfallId);
        if (wf != null) {
            return wf;
        }

        WaterfallData loaded = WaterfallData.fromJson(
            cache.getForClass(getClass()).getJsonObject(waterfallKey(waterfallId)),
            new LoggingOptions(logger).silentNullOnParseErrors(true).allowRtbLineItems(false));
        if (loaded != null)
            waterfalls.put(waterfallId, loaded);
        return loaded;
    }

    /**
     * With no refresh marked for this id the job runs now, on the caller's thread; otherwise it
     * waits until ready is called for that id.
     */
    public void runWithFreshWaterfall(@NonNull String waterfallId, @NonNull Runnable job) {
        ArrayList<Runnable> jobs = pendingCallbacks.get(waterfallId);
        if (jobs == null)
            job.run();
        else
            jobs.add(job);
    }

    /**
     * A second call while a refresh is already marked keeps the existing list, so queued jobs are
     * not lost.
     */
    public void refreshing(@NonNull String waterfallId) {
        if (pendingCallbacks.containsKey(waterfallId))
            return;

        pendingCallbacks.put(waterfallId, new ArrayList<Runnable>());
    }

    /**
     * Removing the entry first means a job that calls runWithFreshWaterfall for the same id runs
     * at once instead of being queued again.
     */
    public void ready(@NonNull String waterfallId) {
        ArrayList<Runnable> callbacks = pendingCallbacks.remove(waterfallId);
        if (callbacks == null)
            return;

        for (Runnable job : callbacks) {
            // Each job is guarded on its own, so one throwing job is logged under its class's
            // simple name and the rest still run.
            try {
                job.run();
            } catch (Exception e) {
                logger.logException(e, job.getClass().getSimpleName());
            }
        }
    }

    /**
     * When neither memory nor store holds a configured interval, the value comes from the defaults
     * given to init.
     */
    public int getBannerRefreshIntervalMillis() {
        @Nullable Integer interval = loadDownstreamConfig().getBannerRefreshIntervalMillis();
        return interval == null ? defaults.getBannerRefreshIntervalMillis() : interval;
    }

    private DownstreamConfig loadDownstreamConfig() { // lazy initialization
        if (downstream != null) {
            return downstream;
        }

        // When the store has no value or it fails to parse, Nil is returned but downstream stays
        // null, so the next call reads the store again.
        downstream = DownstreamConfig.fromJson(cache.getForClass(getClass()).getJsonObject(DOWNSTREAM_KEY), logger);
        if (downstream == null) {
            return DownstreamConfig.Nil;
        }
        return downstream;
    }

    public StorageRegistry getCache() {
        return cache;
    }

    /**
     * Works only on a waterfall already in memory; the stored JSON is left as it was.
     */
    public void removeRtbLineItemsFromWaterfall(@NonNull String waterfallId) {
        WaterfallData waterfall = waterfalls.get(waterfallId);
        if (waterfall == null) {
            return;
        }

        ArrayList<LineItem> lineItems = new ArrayList<LineItem>(waterfall.size());
        for (int i = 0; i < waterfall.size(); i++) {
            LineItem li = waterfall.getLineItem(i);
            if (!li.isRtbLineItem()) {
                lineItems.add(li);
            }
        }
        // Example: three line items with two RTB keeps one item in a new waterfall with the same
        // id, ad type and walk strategy; if all three were RTB the entry is dropped, so the next
        // loadWaterfall reparses the stored JSON with RTB items not allowed.
        if (lineItems.isEmpty()) {
            waterfalls.remove(waterfallId);
        } else {
            waterfalls.put(waterfallId, new WaterfallData(waterfallId, waterfall.getAdType(), lineItems, waterfall.getWalkStrategy()));
        }
    }
}
