/*
 * Immutable result of the hello call. It holds the player privacy info with its raw JSON, one
 * plugin response per network, and the downstream config both parsed and as raw JSON.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.util.List;

public class HelloResponse {
    private final PrivacyInfo playerResponse;
    private final JsonObject playerJson;
    private final List<PluginResponse> networks;
    private final DownstreamConfig downstreamConfig;
    /**
     * Null when the reply had no configs member or it was JSON null. HelloResponseMapper
     * substitutes DownstreamConfig.Nil for the parsed config in that case.
     */
    @Nullable
    private final JsonObject downstreamConfigJson;

    public HelloResponse(PrivacyInfo playerResponse, JsonObject playerJson, List<PluginResponse> networks, DownstreamConfig downstreamConfig, @Nullable JsonObject downstreamConfigJson) {
        this.playerResponse = playerResponse;
        this.playerJson = playerJson;
        this.networks = networks;
        this.downstreamConfig = downstreamConfig;
        this.downstreamConfigJson = downstreamConfigJson;
    }

    public List<PluginResponse> getNetworks() {
        return networks;
    }

    public PrivacyInfo getPlayerResponse() {
        return playerResponse;
    }

    public DownstreamConfig getDownStreamConfig() {
        return downstreamConfig;
    }

    public JsonObject getPlayerJson() {
        return playerJson;
    }

    @Nullable
    public JsonObject getDownStreamConfigJson() {
        return downstreamConfigJson;
    }
}
