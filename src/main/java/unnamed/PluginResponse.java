/*
 * Pairs a raw JSON object with the ad network plugin it belongs to; both are stored as given and
 * returned unchanged.
 */
package unnamed;

import com.google.gson.JsonObject;

public class PluginResponse {
    private final AdNetwork pluginNetwork;
    private final JsonObject json;

    public PluginResponse(AdNetwork pluginNetwork, JsonObject json) {
        this.pluginNetwork = pluginNetwork;
        this.json = json;
    }

    public AdNetwork getPluginNetwork() {
        return pluginNetwork;
    }

    public JsonObject getJson() {
        return json;
    }
}
