/*
 * Defines a typed key-value store with a fluent editor; getters return null when a key is absent
 * or holds another type, and edits take effect through CacheEditor.apply.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public interface KeyValueCache {
    CacheEditor edit();

    @Nullable Boolean getBoolean(String key);
    @Nullable Integer getInteger(String key);
    @Nullable Long getLong(String key);
    @Nullable String getString(String key);
    @Nullable JsonObject getJsonObject(String key);

    boolean contains(String key);

    Map<String, JsonElement> getMap();

    /**
     * Put methods return the same editor for chaining; in both shown implementations a null value
     * removes the key.
     */
    interface CacheEditor {
        CacheEditor putString(String key, @Nullable String value);
        CacheEditor putInteger(String key, int intValue);
        CacheEditor putLong(String key, long longValue);
        CacheEditor putBoolean(String key, @Nullable Boolean value);
        CacheEditor putJsonObject(String key, @Nullable JsonObject value);
        CacheEditor putJsonElement(String key, @Nullable JsonElement value);

        void apply();
    }
}
