/*
 * Maps the JSON body of the hello call into a success Result that holds a HelloResponse. It builds
 * the player's PrivacyInfo from the player object, with optional consent and country. It wraps
 * each networks entry as a PluginResponse keyed by its networkId, and parses the optional configs
 * object.
 */
package unnamed;

import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Result;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class HelloResponseMapper extends ResultMapper<JsonObject, HelloResponse> {
    private final EventReporter serverLog;

    public HelloResponseMapper(EventReporter serverLog) {
        this.serverLog = serverLog;
    }

    @Override
    public Result<HelloResponse> map(JsonObject json) {
        // player and networks must be present; getAsJsonObject and getAsJsonArray return null for
        // a missing member, and both are dereferenced below.
        JsonObject jPlayerResponse = json.getAsJsonObject("player");
        JsonArray jNetworks = json.getAsJsonArray("networks");
        JsonElement jConfigsEl = json.get("configs");
        JsonObject jConfigs = null;
        // configs is optional, so a missing member and a JSON null value both leave jConfigs null.
        if (jConfigsEl != null && !jConfigsEl.isJsonNull()) { jConfigs = jConfigsEl.getAsJsonObject(); }

        PrivacyInfo.Builder playerBuilder = buildPlayerBuilder(jPlayerResponse);
        // Consent is applied only when both the value and its timestamp are present; either one
        // alone is ignored.
        if (jPlayerResponse.has("gdprConsent") && jPlayerResponse.has("gdprConsentTs")) {
            playerBuilder.withGdprConsent(UserGdprConsent.valueOf(jPlayerResponse.get("gdprConsent").getAsInt()), jPlayerResponse.get("gdprConsentTs").getAsLong());
        }
        if (jPlayerResponse.has("country")) {
            playerBuilder.withCountry(jPlayerResponse.get("country").getAsString());
        }
        PrivacyInfo playerResponse = playerBuilder.build();

        List<PluginResponse> networkResponses = new ArrayList<>();
        for (JsonElement jNetworkEl: jNetworks) {
            JsonObject jNetwork = jNetworkEl.getAsJsonObject();
            AdNetwork network = AdNetwork.valueOf(jNetwork.get("networkId").getAsInt());
            networkResponses.add(new PluginResponse(network, jNetwork));
        }

        DownstreamConfig downstreamConfig = null;
        if (jConfigs != null) { downstreamConfig = DownstreamConfig.fromJson(jConfigs, serverLog); }
        // Nil replaces a missing configs object and a null result from fromJson, so a response
        // built here never carries a null parsed config.
        if (downstreamConfig == null) { downstreamConfig = DownstreamConfig.Nil; }

        return success(new HelloResponse(playerResponse, jPlayerResponse, networkResponses, downstreamConfig, jConfigs));
    }

    /**
     * A non-null debug override replaces the server's isGdprApplicable flag. Without an override,
     * that flag must be present in the player JSON.
     */
    private static PrivacyInfo.Builder buildPlayerBuilder(JsonObject jPlayer) {
        Boolean forced = DebugOverrides.forceGdprApplicable();
        if (forced == null) {
            return new PrivacyInfo.Builder(jPlayer.get("isGdprApplicable").getAsBoolean());
        } else {
            return new PrivacyInfo.Builder(forced);
        }
    }
}
