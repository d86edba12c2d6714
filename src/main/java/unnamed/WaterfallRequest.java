/*
 * One waterfall entry in a server request, built only through three factories: initial, refresh
 * after a given line item, and failed. toJson always writes the id under sid and adds isFailed and
 * latestLineItemSid only when set; for example refresh("w1", "li7") gives
 * {"sid":"w1","latestLineItemSid":"li7"}.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class WaterfallRequest {

    public static WaterfallRequest initial(@NonNull String waterfallId) {
        return new WaterfallRequest(waterfallId, null, false);
    }

    /**
     * With a null latestLineItemId the JSON is the same as for initial.
     */
    public static WaterfallRequest refresh(@NonNull String waterfallId, String latestLineItemId) {
        return new WaterfallRequest(waterfallId, latestLineItemId, false);
    }

    public static WaterfallRequest failed(@NonNull String waterfallId) {
        return new WaterfallRequest(waterfallId, null, true);
    }

    private WaterfallRequest(String waterfallId, String latestLineItemId, boolean failed) {
        this.waterfallId = waterfallId;
        this.latestLineItemId = latestLineItemId;
        this.failed = failed;
    }

    private final String waterfallId;
    private final String latestLineItemId;
    private final boolean failed;

    public String getWaterfallId() {
        return waterfallId;
    }

    @Nullable
    public String getLatestLineItemId() {
        return latestLineItemId;
    }

    public boolean isFailed() {
        return failed;
    }

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("sid", waterfallId);
        // Written only when true; a missing key stands for not failed.
        if (failed) {
            result.addProperty("isFailed", true);
        }
        if (latestLineItemId != null) {
            result.addProperty("latestLineItemSid", latestLineItemId);
        }
        return result;
    }

}
