/*
 * Wraps a bid token as JSON; JsonRtbToken holds one key-value pair and returns its own JsonObject,
 * so changes a caller makes show up in later calls.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public interface RtbToken {
    @NonNull JsonObject getJsonToken();

    class JsonRtbToken implements RtbToken {
        private final JsonObject jsonToken = new JsonObject();

        public JsonRtbToken(String key, String value) {
            jsonToken.addProperty(key, value);
        }

        @NonNull
        @Override
        public JsonObject getJsonToken() {
            return jsonToken;
        }
    }
}
