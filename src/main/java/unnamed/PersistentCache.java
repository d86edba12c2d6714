/*
 * Implements KeyValueCache on Android SharedPreferences, one preferences file per tag, with every
 * key namespaced under a prefix so several caches can share a file. Writes are batched in a
 * PersistentCacheEditor and committed by apply. JSON objects and arrays are stored as their text
 * and parsed back on read; typed getters check contains first so an absent key gives null, and log
 * and return null when the stored type differs. getMap rebuilds a JsonElement view of just this
 * prefix's keys.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public final class PersistentCache implements KeyValueCache {
    private static final JsonParser parser = new JsonParser();

    private static boolean isNullElement(@Nullable JsonElement value) {
        return value == null || value.isJsonNull();
    }

    private final String prefix;
    private final ErrorLogger logger;
    private final SharedPreferences prefs;

    public PersistentCache(String tag, String prefix, @NonNull ErrorLogger logger, Context context) {
        // The slash keeps namespaces apart: with prefix "a" keys become "a/key", so getMap for "a"
        // does not pick up keys under "ab/".
        this.prefix = prefix + "/";
        this.logger = logger;
        // The file name is a fixed text plus the tag, opened in MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("SayMed-" + tag, Context.MODE_PRIVATE);
    }

    @Override
    public CacheEditor edit() {
        return new PersistentCacheEditor();
    }

    class PersistentCacheEditor implements CacheEditor {
        @SuppressLint("CommitPrefEdits")
        private PersistentCacheEditor() {
            editor = PersistentCache.this.prefs.edit();
        }

        private final SharedPreferences.Editor editor;

        private String prefixKey(String key) {
            return PersistentCache.this.prefixKey(key);
        }

        @Override
        public void apply() {
            // SharedPreferences.apply updates the in-memory preferences at once and writes to disk
            // in the background.
            editor.apply();
        }

        @Override
        public CacheEditor putString(String key, @Nullable String value) {
            if (value == null) {
                editor.remove(prefixKey(key));
            } else {
                editor.putString(prefixKey(key), value);
            }
            return this;
        }

        @Override
        public CacheEditor putInteger(String key, int intValue) {
            editor.putInt(prefixKey(key), intValue);
            return this;
        }

        @Override
        public CacheEditor putLong(String key, long longValue) {
            editor.putLong(prefixKey(key), longValue);
            return this;
        }

        @Override
        public CacheEditor putBoolean(String key, @Nullable Boolean value) {
            if (value == null) {
                editor.remove(prefixKey(key));
            } else {
                editor.putBoolean(prefixKey(key), value);
            }
            return this;
        }

        @Override
        public CacheEditor putJsonObject(String key, @Nullable JsonObject value) {
            // A JsonNull counts as absent and removes the key; any other object is stored as its
            // JSON text.
            if (isNullElement(value)) {
                editor.remove(prefixKey(key));
            } else {
                editor.putString(prefixKey(key), value.toString());
            }
            return this;
        }

        @Override
        public CacheEditor putJsonElement(String key, @Nullable JsonElement value) {
            if (isNullElement(value)) {
                editor.remove(prefixKey(key));
            } else if (value.isJsonObject() || value.isJsonArray()) {
                editor.putString(prefixKey(key), value.toString());
            } else {
                // Past the null, object and array checks the element is a primitive, so
                // getAsJsonPrimitive does not throw here.
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isString()) {
                    editor.putString(prefixKey(key), primitive.getAsString());
                } else if (primitive.isBoolean()) {
                    editor.putBoolean(prefixKey(key), primitive.getAsBoolean());
                } else {
                    Number num = primitive.getAsNumber();
                    // Integral numbers are stored as long and all others as float, so 3 reads back
                    // as a long and 2.5 as a float.
                    if (StorageRegistry.isIntegral(num)) {
                        editor.putLong(prefixKey(key), num.longValue());
                    } else {
                        editor.putFloat(prefixKey(key), num.floatValue());
                    }
                }
            }
            return this;
        }
    }

    @Override
    @Nullable
    public JsonObject getJsonObject(String key) {
        // Stored text that is not a JSON object is logged as a type mismatch and yields null, as
        // does text that fails to parse.
        String raw = getString(key);
        if (raw == null) {
            return null;
        }
        try {
            JsonElement element = PersistentCache.parser.parse(raw);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            logger.logError(ErrorCodes.CACHE_TYPE_MISMATCH, String.format("Trying to get JsonObject from cache, but real type is %s", element.getClass().getSimpleName()));
        } catch (Exception e) {
            logger.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getJsonObject");
        }
        return null;
    }

    @Override
    @Nullable
    public String getString(String key) {
        try {
            // SharedPreferences throws ClassCastException when the key holds a non-string value;
            // that is logged and null returned.
            return prefs.getString(prefixKey(key), null);
        } catch (Exception e) {
            logger.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getString");
        }
        return null;
    }

    @Override
    @Nullable
    public Boolean getBoolean(String key) {
        // The contains check lets an absent key give null instead of the false default passed to
        // getBoolean.
        if (!contains(key)) {
            return null;
        }

        try {
            return prefs.getBoolean(prefixKey(key), false);
        } catch (Exception e) {
            logger.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getBoolean");
            return null;
        }
    }

    @Override
    @Nullable
    public Integer getInteger(String key) {
        if (!contains(key)) {
            return null;
        }

        try {
            // A value stored under this key with another type, for example a long written by
            // putJsonElement, throws ClassCastException, which is logged and turned into null.
            return prefs.getInt(prefixKey(key), 0);
        } catch (Exception e) {
            logger.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getInteger");
            return null;
        }
    }

    @Override
    @Nullable
    public Long getLong(String key) {
        if (!contains(key)) {
            return null;
        }

        try {
            return prefs.getLong(prefixKey(key), 0);
        } catch (Exception e) {
            logger.logException(ErrorCodes.CACHE_TYPE_MISMATCH, e, "PersistentCache.getLong");
            return null;
        }
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(prefixKey(key));
    }

    private String prefixKey(String key) {
        return prefix + key;
    }

    @Override
    public Map<String, JsonElement> getMap() {
        // getAll covers the whole file, including other prefixes, so entries are filtered and the
        // prefix stripped; "a/user" becomes "user" in the result.
        Map<String, Object> all = (Map<String, Object>)prefs.getAll();
        HashMap<String, JsonElement> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }

            JsonElement value = toJsonElement(entry.getValue());
            // Values that toJsonElement cannot convert are left out of the map.
            if (value != null) result.put(entry.getKey().substring(prefix.length()), value);
        }
        return result;
    }

    @Nullable
    private JsonElement toJsonElement(Object o) {
        if (o instanceof String) {
            String str = (String)o;
            // Text that begins like a JSON object or array is parsed back; if parsing fails it is
            // logged and kept as a plain string.
            if (str.startsWith("{") || str.startsWith("[")) {
                try {
                    return PersistentCache.parser.parse(str);
                } catch (Exception e) {
                    MedLogger.log(LogLevel.Warning, String.format("String value from cache looks like a %s, but we failed to parse it. Treat it as a string value", str.startsWith("{") ? "JsonObject" : "JsonArray"), e);
                }
            }
            return new JsonPrimitive(str);
        } else if (o instanceof Boolean) {
            return new JsonPrimitive((Boolean) o);
        } else if (o instanceof Number) {
            return new JsonPrimitive((Number) o);
        } else if (o instanceof Character) {
            return new JsonPrimitive((Character) o);
        }
        // Reached for types such as a string set, which SharedPreferences can hold but this cache
        // does not map; the entry is logged and dropped.
        logger.logError(ErrorCodes.CACHE_TYPE_MISMATCH, String.format("Can't cast object of type %s to JsonElement", o.getClass().getSimpleName()));
        return null;
    }
}
