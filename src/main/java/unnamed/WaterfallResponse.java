/*
 * Parsed server reply to a waterfall request: a list of entries, each holding the parsed
 * WaterfallData, an optional auction id and the raw JSON. WaterfallJson ties the raw object to the
 * waterfall's id, taken from the parsed data rather than read from the JSON. The list is stored
 * and returned as given.
 */
package unnamed;

import androidx.annotation.Nullable;

import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonObject;

import java.util.List;

public class WaterfallResponse {
    private final List<WaterfallEntry> waterfalls;

    public WaterfallResponse(List<WaterfallEntry> waterfalls) {
        this.waterfalls = waterfalls;
    }

    public List<WaterfallEntry> getWaterfalls() {
        return waterfalls;
    }

    public static class WaterfallEntry {

        private final WaterfallData waterfall;
        /**
         * Null when the entry has no RTB auction; the parser turns an empty id into null.
         */
        @Nullable private final String auctionId;
        private final WaterfallJson json;

        public WaterfallEntry(WaterfallData waterfall, @Nullable String auctionId, JsonObject json) {
            this.waterfall = waterfall;
            this.auctionId = auctionId;
            this.json = new WaterfallJson(waterfall.getId(), json);
        }

        public WaterfallData getWaterfall() {
            return waterfall;
        }

        public WaterfallJson getJson() {
            return json;
        }

        @Nullable
        public String getAuctionId() {
            return auctionId;
        }
    }

    public static class WaterfallJson {
        private final String waterfallId;
        private final JsonObject json;

        public WaterfallJson(String waterfallId, JsonObject json) {
            this.waterfallId = waterfallId;
            this.json = json;
        }

        public String getWaterfallId() {
            return waterfallId;
        }

        public JsonObject getJson() {
            return json;
        }
    }
}
