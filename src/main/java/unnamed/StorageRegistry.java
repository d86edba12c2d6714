/*
 * Hands out one key-value store per storage id; callers use a class name as the id. Before init
 * supplies a Context, stores live in memory. init swaps in persistent stores and copies every
 * in-memory value into them, so writes made before init are kept. Only the first init call takes
 * effect.
 */
package unnamed;

import android.content.Context;

import com.google.gson.JsonElement;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class StorageRegistry {
    private final String storageName;
    private final ErrorLogger serverLog;
    private Context context;
    /**
     * Replaced as a whole during migration, so a memory store obtained before init is no longer
     * the one returned afterwards.
     */
    private HashMap<String, KeyValueCache> cache = new HashMap<>();

    /**
     * True only for whole-number boxed types; Float, Double and BigDecimal give false.
     */
    static boolean isIntegral(Number number) {
        return number instanceof BigInteger ||
                number instanceof Long ||
                number instanceof Integer ||
                number instanceof Short ||
                number instanceof Byte;
    }

    public StorageRegistry(String storageName, ErrorLogger serverLog) {
        this.storageName = storageName;
        this.serverLog = serverLog;
    }

    public void init(Context context) {
        if (this.context != null) return;

        this.context = context;
        migrateToPersistent();
    }

    // Copies values kept in memory before a context was available into persistent storage.
    private void migrateToPersistent() {
        HashMap<String, KeyValueCache> oldCache = cache;
        // Replacing the map before the loop makes storageFor, which now sees a context, create
        // persistent stores instead of returning the old memory ones.
        this.cache = new HashMap<>();
        for (Map.Entry<String, KeyValueCache> oldItem : oldCache.entrySet()) {
            KeyValueCache.CacheEditor newItem = storageFor(oldItem.getKey()).edit();
            for (Map.Entry<String, JsonElement> value : oldItem.getValue().getMap().entrySet()) {
                newItem.putJsonElement(value.getKey(), value.getValue());
            }
            // Each store's copied values are written in one batch.
            newItem.apply();
        }
    }

    public KeyValueCache getForClass(Class<?> clazz) {
        return storageFor(clazz.getName());
    }

    private KeyValueCache storageFor(String storageId) {
        KeyValueCache storage = cache.get(storageId);
        if (storage == null) {
            if (context == null) {
                storage = new MemoryCache();
            } else {
                storage = new PersistentCache(storageName, storageId, serverLog, context);
            }
            cache.put(storageId, storage);
        }
        return storage;
    }
}
