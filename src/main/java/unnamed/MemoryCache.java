/*
 * Implements KeyValueCache in memory, keeping every value as a Gson JsonElement in one HashMap.
 * Edits go straight into the map through one shared editor, so apply has nothing left to do, and
 * getters check the stored element's JSON type before converting it. Nothing survives the process.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public final class MemoryCache implements KeyValueCache {
    private static boolean isNullElement(JsonElement value) {
        return value == null || value.isJsonNull();
    }

    private final HashMap<String, JsonElement> entries = new HashMap<>();
    /**
     * One editor instance is reused for every edit() call, so edits from different callers land in
     * the same map at once.
     */
    private final CacheEditor editor = new CacheEditor() {
        @Override
        public CacheEditor putString(String key, @Nullable String value) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, new JsonPrimitive(value));
            }
            return this;
        }

        @Override
        public CacheEditor putInteger(String key, int intValue) {
            entries.put(key, new JsonPrimitive(intValue));
            return this;
        }

        @Override
        public CacheEditor putLong(String key, long longValue) {
            entries.put(key, new JsonPrimitive(longValue));
            return this;
        }

        @Override
        public CacheEditor putBoolean(String key, @Nullable Boolean value) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, new JsonPrimitive(value));
            }
            return this;
        }

        @Override
        public CacheEditor putJsonObject(String key, @Nullable JsonObject value) {
            // A JsonNull counts as absent, so storing it removes the key rather than keeping a
            // null entry.
            if (isNullElement(value)) {
                entries.remove(key);
            } else {
                entries.put(key, value);
            }
            return this;
        }

        @Override
        public CacheEditor putJsonElement(String key, @Nullable JsonElement value) {
            if (isNullElement(value)) {
                entries.remove(key);
            } else {
                entries.put(key, value);
            }
            return this;
        }

        // Left empty because each put already changed the map.
        @Override
        public void apply() {
        }
    };

    @Override
    public CacheEditor edit() {
        return editor;
    }

    @Override
    @Nullable
    public JsonObject getJsonObject(String key) {
        JsonElement e = entries.get(key);
        return e != null && e.isJsonObject()
            ? e.getAsJsonObject()
            : null;
    }

    @Override
    @Nullable
    public String getString(String key) {
        JsonElement e = entries.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
            ? e.getAsString()
            : null;
    }

    @Override
    @Nullable
    public Boolean getBoolean(String key) {
        JsonElement e = entries.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
            ? e.getAsBoolean()
            : null;
    }

    @Override
    @Nullable
    public Integer getInteger(String key) {
        JsonElement e = entries.get(key);
        // The element must be a JSON number that StorageRegistry.isIntegral accepts; a string such
        // as "5" or a boolean yields null.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && StorageRegistry.isIntegral(e.getAsJsonPrimitive().getAsNumber())
            ? e.getAsInt()
            : null;
    }

    @Override
    @Nullable
    public Long getLong(String key) {
        JsonElement e = entries.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && StorageRegistry.isIntegral(e.getAsJsonPrimitive().getAsNumber())
            ? e.getAsLong()
            : null;
    }

    @Override
    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    @Override
    public Map<String, JsonElement> getMap() {
        // Returns the live internal map, so changes made through it show up in this cache.
        return entries;
    }
}
