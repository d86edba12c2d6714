/*
 * Step that turns the server's JSON reply into a WaterfallResponse. Each element of the results
 * array is parsed on its own: an element that throws or yields no waterfall is logged and skipped,
 * so one bad waterfall doesn't drop the others. The result list keeps the server's order, minus
 * skipped elements.
 */
package unnamed;

import by.pellevan.med.async.Result;
import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class WaterfallResponseParser extends Step<JsonObject, WaterfallResponse> {
    private final EventReporter serverLog;

    public WaterfallResponseParser(EventReporter serverLog) {
        this.serverLog = serverLog;
    }
    @Override
    public Result<WaterfallResponse> map(JsonObject arg) {
        final List<WaterfallResponse.WaterfallEntry> result = new ArrayList<>();
        // Only per-element errors are caught; the lookup of the results array itself sits outside
        // the try.
        for (final JsonElement waterfallJsonElement : arg.getAsJsonArray("results")) {
            try {
                final JsonObject waterfallJson = waterfallJsonElement.getAsJsonObject();
                final JsonElement auctionIdJsonElement = waterfallJson.get("rtbAuctionId");
                // A missing or empty rtbAuctionId both become null; for example "" yields no
                // auction id.
                String auctionId = auctionIdJsonElement == null ? null : auctionIdJsonElement.getAsString();
                if (auctionId != null && auctionId.isEmpty())
                    auctionId = null;
                // RTB line items are allowed only when an auction id is present; otherwise each
                // RTB line item logs INVALID_SERVER_DATA but is still handed to the default
                // consumeLineItem, whose answer decides whether it is kept.
                final WaterfallData waterfall = WaterfallData.fromJsonUnsafe(waterfallJson, new LoggingOptions(serverLog) {
                    @Override
                    public boolean consumeLineItem(LineItem lineItem) {
                        if (!allowRtbLineItems() && lineItem.isRtbLineItem())
                            WaterfallResponseParser.this.serverLog.logError(ErrorCodes.INVALID_SERVER_DATA, String.format("Rtb line item %s in waterfall without auctionId", lineItem.toString()));
                        return super.consumeLineItem(lineItem);
                    }
                }.allowRtbLineItems(auctionId != null));
                if (waterfall == null) {
                    // The whole element's JSON goes into the log, so the rejected data can be
                    // inspected.
                    serverLog.logError(ErrorCodes.INVALID_SERVER_DATA, "Can't parse waterfall\n" + waterfallJson.toString());
                } else
                    result.add(new WaterfallResponse.WaterfallEntry(waterfall, auctionId, waterfallJson));
            } catch (Exception e) {
                // Catches failures from a malformed element, such as a non-object entry or a
                // non-string auction id, and the loop moves on to the next element.
                serverLog.logException(e, "WaterfallResponseParser");
            }
        }
        return success(new WaterfallResponse(result));
    }
}
