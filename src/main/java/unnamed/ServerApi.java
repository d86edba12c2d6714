/*
 * Server calls used by the mediation layer: handshakes, waterfall fetches, report upload, auction
 * winner notices and consent changes. Queries return futures; sendReports and the two notify calls
 * return nothing.
 */
package unnamed;

import com.google.gson.JsonObject;

import java.util.List;

public interface ServerApi {

    Future<HelloResponse> hello();
    Future<Boolean> helloRtb(JsonObject payload);

    Future<WaterfallResponse> getWaterfalls(List<WaterfallRequest> requests);

    void sendReports(List<JsonReport> reports);
    void notifyRtbWinner(String winnerAuctionId, LineItem lineItem);
    void notifyRtbNoWinner(String auctionId);

    Future<Boolean> changeGdprConsent(boolean consent);

}
