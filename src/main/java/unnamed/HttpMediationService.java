/*
 * HTTP client for the mediation server. Every call builds a JSON body from newJsonBaseBody, which
 * holds the appKey and the player JSON, posts it to a path on a RequestSender, and maps the JSON
 * reply with a ResultMapper. hello and getWaterfalls go through requestWithFallback, recover
 * errors through errorHandlers and report them through errorReporter. The report, GDPR and RTB
 * calls use only the first backend. The constructor picks the backend list once, the dev list or
 * the production list, depending on the debug override.
 */
package unnamed;

import by.pellevan.med.async.Result;
import by.pellevan.med.rtb.RtbAuctionFinishedStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public final class HttpMediationService implements ServerApi {

    private static List<RequestSender> devBackends(SdkContext services) {
        // The dev sender is also given the debug test country.
        return Collections.singletonList(new OkHttpRequestSender("https://devapi.adserver.example", services).withTestCountry(DebugOverrides.getTestCountry()));
    }

    private static List<RequestSender> productionBackends(SdkContext services) {
        // The URL can be replaced through a JVM system property. Each list holds exactly one
        // sender, so requestWithFallback has no second backend to try.
        return Collections.singletonList(new OkHttpRequestSender(System.getProperty("saymed.server.url", "https://api.adserver.example"), services));
    }

    private final NetworkErrorRecovery errorHandlers = new NetworkErrorRecovery();
    private final NetworkErrorReporter errorReporter;
    /**
     * Built without the event reporter and used only for report tracking uploads.
     */
    private final NetworkErrorReporter trackingErrorReporter = new NetworkErrorReporter();
    private final HelloResponseMapper helloMapper;
    private final WaterfallResponseParser waterfallsMapper;
    private final PlayerPresenceMapper gdprMapper = new PlayerPresenceMapper();
    private final SuccessFlagMapper rtbHelloMapper = new SuccessFlagMapper();
    private final List<RequestSender> backends;
    private final AppContext appInfo;
    private final SdkContext sdk;

    public HttpMediationService(AppContext appInfo, EventReporter eventReporter, SdkContext services) {
        this.appInfo = appInfo;
        this.sdk = services;
        this.errorReporter = new NetworkErrorReporter(eventReporter);
        this.helloMapper = new HelloResponseMapper(eventReporter);
        this.waterfallsMapper = new WaterfallResponseParser(eventReporter);

        if (DebugOverrides.useDevServer()) {
            backends = devBackends(services);
        } else {
            backends = productionBackends(services);
        }
    }

    @Override
    public Future<HelloResponse> hello() {
        String body = newJsonHelloBody();
        Future<JsonObject> data = requestWithFallback("app/hello", body, 0, null);
        // recover is applied after the mapper, so errors raised while mapping pass through
        // errorHandlers as well. Callers get response, not the future returned by the reporter's
        // then.
        Future<HelloResponse> response = data.then(helloMapper).recover(errorHandlers.errors());
        response.then(errorReporter.errors());
        return response;
    }

    @Override
    public Future<WaterfallResponse> getWaterfalls(List<WaterfallRequest> waterfalls) {
        String body = newJsonWaterfallsBody(waterfalls);
        Future<JsonObject> data = requestWithFallback("app/waterfall/batch_get", body, 0, null);
        Future<WaterfallResponse> response = data.then(waterfallsMapper).recover(errorHandlers.errors());
        response.then(errorReporter.errors());
        return response;
    }

    @Override
    public void sendReports(List<JsonReport> reports) {
        String body = newJsonReportsBody(reports);
        // Fire and forget: nothing is returned, and failures only reach trackingErrorReporter.
        Future<JsonObject> data = backends.get(0).request("app/report/track", body);
        data.then(trackingErrorReporter.errors());
    }

    @Override
    public Future<Boolean> changeGdprConsent(boolean consent) {
        if (consent) {
            return grantGdpr();
        } else {
            return denyGdpr();
        }
    }

    @Override
    public Future<Boolean> helloRtb(JsonObject jPayload) {
        String body = newJsonRtbHelloBody(jPayload);
        Future<JsonObject> data = backends.get(0).request("app/rtb/hello", body);
        data.then(errorReporter.errors());
        // SuccessFlagMapper turns any reply into true and defines recovery from an error as false.
        return data.then(rtbHelloMapper);
    }

    @Override
    public void notifyRtbWinner(String auctionId, LineItem lineItem) {
        String body = newJsonWinnerBody(auctionId, lineItem);
        Future<JsonObject> data = backends.get(0).request("app/rtb/notify", body);
        data.then(errorReporter.errors());
    }

    @Override
    public void notifyRtbNoWinner(String auctionId) {
        String body = newJsonNoWinnerBody(auctionId);
        Future<JsonObject> data = backends.get(0).request("app/rtb/notify", body);
        data.then(errorReporter.errors());
    }

    private Future<Boolean> grantGdpr() {
        String body = newJsonGrantGdprBody();
        Future<JsonObject> data = backends.get(0).request("app/grant_gdpr", body);
        data.then(errorReporter.errors());
        // PlayerPresenceMapper yields true only when the reply contains a player member.
        return data.then(gdprMapper);
    }

    private Future<Boolean> denyGdpr() {
        String body = newJsonDenyGdprBody();
        Future<JsonObject> data = backends.get(0).request("app/deny_gdpr", body);
        data.then(errorReporter.errors());
        return data.then(gdprMapper);
    }

    // On failure, retries with the next backend while one is left and the device is online.
    private Future<JsonObject> requestWithFallback(final String uri, final String body, final int backendIndex, final Exception fallbackError) {
        // The recovery below checks nextBackend before recursing, so only an outside call with a
        // bad index reaches this. For example, with one backend a failure at index 0 gives
        // nextBackend 1, which is at least size 1, so the request fails without recursing.
        if (backendIndex >= backends.size()) { throw new IllegalArgumentException("index >= _backends.size()"); }

        Future<JsonObject> request = backends.get(backendIndex).request(uri, body);
        return request.recover(new Recoverable<Exception, JsonObject>(Exception.class) {
            @Override
            public Result<JsonObject> recover(Exception error) {
                int nextBackend = backendIndex + 1;
                // The first error is kept through the chain. For example, index 0 fails with E0
                // and the recursion passes E0 along; when index 1 then fails with E1, E0 replaces
                // E1, so the caller sees E0.
                if (fallbackError != null) { error = fallbackError; }
                if (nextBackend >= backends.size() || !sdk.connectivity.isConnected()) {
                    return failure(error);
                } else {
                    // The retry's future is chained in as pending, so the caller's future settles
                    // only when the retry does.
                    return pending(requestWithFallback(uri, body, nextBackend, error));
                }
            }
        });
    }

    private String newJsonWaterfallsBody(List<WaterfallRequest> waterfalls) {
        JsonObject result = newJsonBaseBody();
        JsonArray jWaterfalls = new JsonArray();
        for (WaterfallRequest w: waterfalls) { jWaterfalls.add(w.toJson()); }
        result.add("waterfalls", jWaterfalls);
        return result.toString();
    }

    private String newJsonReportsBody(List<JsonReport> reports) {
        JsonObject result = newJsonBaseBody();
        JsonArray jReports = new JsonArray();
        for (JsonReport r: reports) { jReports.add(r.toJson()); }
        result.add("reports", jReports);
        return result.toString();
    }

    private String newJsonHelloBody() {
        return newJsonBaseBody().toString();
    }

    private String newJsonGrantGdprBody() {
        return newJsonBaseBody().toString();
    }

    private String newJsonDenyGdprBody() {
        return newJsonBaseBody().toString();
    }

    private String newJsonRtbHelloBody(JsonObject jPayload) {
        JsonObject result = newJsonBaseBody();
        result.add("rtb", jPayload);
        return result.toString();
    }

    /**
     * Reports a completed auction under rtbAuction with the winning line item's id and CPM. The
     * no-winner body below carries only the sid and the NoAdsLoaded status.
     */
    private String newJsonWinnerBody(String auctionId, LineItem winner) {
        JsonObject result = newJsonBaseBody();
        JsonObject jWinner = new JsonObject();
        jWinner.addProperty("sid", auctionId);
        jWinner.addProperty("status", RtbAuctionFinishedStatus.Completed.getCode());
        jWinner.addProperty("winLineItemSid", winner.getId());
        jWinner.addProperty("winCPM", winner.getCpm());
        result.add("rtbAuction", jWinner);
        return result.toString();
    }

    private String newJsonNoWinnerBody(String auctionId) {
        JsonObject result = newJsonBaseBody();
        JsonObject jWinner = new JsonObject();
        jWinner.addProperty("sid", auctionId);
        jWinner.addProperty("status", RtbAuctionFinishedStatus.NoAdsLoaded.getCode());
        result.add("rtbAuction", jWinner);
        return result.toString();
    }

    private JsonObject newJsonBaseBody() {
        JsonObject body = new JsonObject();
        // The player JSON is read from appInfo each time a body is built.
        JsonObject jPlayer = appInfo.getPlayer().toJson();
        body.addProperty("appKey", appInfo.getAppKey());
        body.add("player", jPlayer);
        return body;
    }

    final static class SuccessFlagMapper extends ResultMapper<JsonObject, Boolean> {
        @Override public Result<Boolean> map(JsonObject data) { return success(true); }
        @Override public Result<Boolean> recover(Exception error) { return success(false); }
    }

    final static class PlayerPresenceMapper extends ResultMapper<JsonObject, Boolean> {
        @Override public Result<Boolean> map(JsonObject data) { return success(data.has("player")); }
        @Override public Result<Boolean> recover(Exception error) { return success(false); }
    }
}
