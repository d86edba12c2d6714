/*
 * Sends a JSON string to a path and returns a future of the JSON reply.
 */
package unnamed;

import com.google.gson.JsonObject;

public interface RequestSender {
    Future<JsonObject> request(String path, String json);
}
