/*
 * Describes one waterfall entry in final fields: ad type, network, placement, cpm and precision,
 * the two JSON blocks it was parsed from, and for RTB entries the ad markup and RTB object.
 * fromJsonUnsafe parses an entry from server JSON, nil builds a placeholder, and toMoPubJson
 * merges the two blocks into one object. An item is RTB exactly when adm is non-null.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LogLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class LineItem {
    private static final String PUBLISHER_DEFINED = "publisher_defined";
    private static final String NIL = "<nil>";
    private static final String CUSTOM_DATA = "customData";

    public static final String exactPrecision = "exact";

    private final AdType adType;
    private final AdNetwork network;
    private final String placementId;
    private final String waterfallId;
    private final String id;
    private final int cpm;
    private final String cpmPrecision;

    /**
     * The constructors write waterfallSid into this block, and getSayMedJson hands out the same
     * object, so it can be changed after construction.
     */
    private final JsonObject sayMedJson;
    private final JsonObject moPubJson;
    @Nullable private final JsonObject rtbExtra;
    @Nullable private final String adm;

    public LineItem(LineItem other) {
        // Copies references only: the copy and the original share the same JSON objects, so a
        // change made through one is seen by the other.
        this.id = other.id;
        this.adType = other.adType;
        this.network = other.network;
        this.placementId = other.placementId;
        this.waterfallId = other.waterfallId;

        this.sayMedJson = other.sayMedJson;
        this.moPubJson = other.moPubJson;
        this.adm = other.adm;
        this.rtbExtra = other.rtbExtra;

        this.cpm = other.cpm;
        this.cpmPrecision = other.cpmPrecision;
    }

    public LineItem(
            String id,
            String waterfallId,
            AdType adType,
            AdNetwork network,
            String placementId,
            int cpm,
            String cpmPrecision,
            @NonNull String adm,
            JsonObject sayMedJson,
            JsonObject moPubJson,
            @NonNull JsonObject rtbExtra
    ) {
        this.id = id;
        this.adType = adType;
        this.network = network;
        this.placementId = placementId;
        this.waterfallId = waterfallId;
        this.adm = adm;
        this.sayMedJson = sayMedJson;
        this.moPubJson = moPubJson;
        this.rtbExtra = rtbExtra;

        this.cpm = cpm;
        this.cpmPrecision = cpmPrecision;

        // Writes waterfallSid into the sayMed object the caller passed in, so the caller's JSON is
        // changed too.
        this.sayMedJson.addProperty("waterfallSid", waterfallId);
    }

    public LineItem(
            String id,
            String waterfallId,
            AdType adType,
            AdNetwork network,
            String placementId,
            int cpm,
            String cpmPrecision,
            JsonObject sayMedJson,
            JsonObject moPubJson
    ) {
        this.id = id;
        this.adType = adType;
        this.network = network;
        this.placementId = placementId;
        this.waterfallId = waterfallId;

        // With adm null, isRtbLineItem returns false for items built by this constructor.
        this.adm = null;
        this.sayMedJson = sayMedJson;
        this.moPubJson = moPubJson;
        this.rtbExtra = null;

        this.cpm = cpm;
        this.cpmPrecision = cpmPrecision;

        this.sayMedJson.addProperty("waterfallSid", waterfallId);
    }

    public AdType getAdType() {
        return adType;
    }

    public AdNetwork getNetwork() {
        return network;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getId() {
        return id;
    }

    public String getWaterfallId() {
        return waterfallId;
    }

    public boolean isRtbLineItem() {
        return null != adm;
    }

    @Nullable
    public String getAdm() {
        return adm;
    }

    @NonNull
    public JsonObject getExtra() {
        // getAsJsonObject casts, so a customData that is not an object throws ClassCastException.
        // If customData is absent, a new empty object is returned but not attached to sayMedJson.
        JsonObject result = sayMedJson.getAsJsonObject(CUSTOM_DATA);
        if (null == result) {
            result = new JsonObject();
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Example output shape: "LineItem rtb <adType> (<network> <placementId>) <id> of waterfall
        // <waterfallId>"; the " rtb" part appears only when adm is set.
        return String.format(
                "LineItem%s %s (%s %s) %s of waterfall %s",
                isRtbLineItem() ? " rtb" : "",
                adType.toString(),
                network.toString(),
                placementId,
                id,
                waterfallId
        );
    }

    private static JsonObject createMoPubDefaults(AdType adType) {
        // Fills every field with "<nil>" except adunit_format, which takes the type's string, cpm
        // set to 0 and precision set to "publisher_defined".
        JsonObject result = new JsonObject();

        result.addProperty("say_waterfall_sid", NIL);
        result.addProperty("adunit_format", adType.toMoPubString());
        result.addProperty("placement_id", NIL);
        result.addProperty("network_name", NIL);
        result.addProperty("cpm", 0);
        result.addProperty("precision", PUBLISHER_DEFINED);
        result.addProperty("class", NIL);

        return result;
    }

    private static JsonObject createSayMedDefaults(AdType adType) {
        JsonObject result = new JsonObject();

        result.addProperty("sid", NIL);
        result.addProperty("adType", adType.getValue());
        result.addProperty("networkId", 0);
        result.addProperty("placementId", NIL);

        return result;
    }

    /**
     * Placeholder item: id and waterfall "<nil>", network Unknown, cpm 0, precision
     * "publisher_defined". isNil() recognises it by id alone.
     */
    public static LineItem nil(AdType adType) {
        return new LineItem(
                NIL,
                NIL,
                adType,
                AdNetwork.Unknown,
                NIL,
                0,
                PUBLISHER_DEFINED,
                createSayMedDefaults(adType),
                createMoPubDefaults(adType)
        );
    }

    public static void appendCustomData(JsonObject lineItem, String key, JsonElement data) {
        // Operates on raw JSON, not on a LineItem. A customData that is missing or not an object
        // is replaced by a new empty object; a key that already exists is logged as a warning and
        // then overwritten.
        JsonElement customData = lineItem.get(CUSTOM_DATA);
        JsonObject object = customData instanceof JsonObject ? (JsonObject)customData : null;
        if (null == object) {
            object = new JsonObject();
            lineItem.add(CUSTOM_DATA, object);
        }

        if (object.has(key)) {
            MedLogger.log(LogLevel.Warning, "Line item custom data already has key " + key);
        }
        object.add(key, data);
    }

    public JsonObject toMoPubJson() {
        JsonObject result = this.moPubJson;
        try {
            // Copies the stored block so the added sayMed key does not change it. If deepCopy
            // throws IllegalAccessError, the stored block itself is changed. The sayMed block is
            // added by reference.
            result = this.moPubJson.deepCopy();
        } catch (IllegalAccessError ignore) {
        }
        result.add("sayMed", this.sayMedJson);
        return result;
    }

    public JsonObject getSayMedJson() {
        return this.sayMedJson;
    }

    public int getCpm() {
        return cpm;
    }

    public String getCpmPrecision() {
        return cpmPrecision;
    }

    public static boolean isNil(LineItem lineItem) {
        // Checks the id only, so any item whose id is "<nil>" counts as nil, whatever its other
        // fields are.
        return lineItem.getId().equals(NIL);
    }

    /**
     * Throws on bad input: a missing sayMed or moPub block or a missing field gives
     * NullPointerException, and an rtbOrder object with an empty adm throws. An rtbOrder that is
     * absent or not an object produces a non-RTB item.
     */
    public static LineItem fromJsonUnsafe(JsonObject json, String waterfallSid) throws Exception {
        JsonObject sayMedPart = json.getAsJsonObject("sayMed");
        JsonObject moPubPart = json.getAsJsonObject("moPub");
        JsonElement rtbPart = json.get("rtbOrder");

        String sid = sayMedPart.get("sid").getAsString();
        AdType adType = AdType.valueOf(sayMedPart.get("adType").getAsInt());
        // A null from AdType.valueOf for an unknown number becomes an explicit
        // NullPointerException, so no item is built without a type.
        if (adType == null) {
            throw new NullPointerException("adType == null");
        }
        AdNetwork network = AdNetwork.valueOf(sayMedPart.get("networkId").getAsInt());
        String placementId = sayMedPart.get("placementId").getAsString();
        int cpm = moPubPart.get("cpm").getAsInt();
        String cpmPrecision = moPubPart.get("precision").getAsString();

        if (null != rtbPart && rtbPart.isJsonObject()) {
            JsonObject rtbJson = rtbPart.getAsJsonObject();

            final String adm = rtbJson.get("adm").getAsString();
            if (null != adm && !adm.isEmpty()) {
                return new LineItem(sid, waterfallSid, adType, network, placementId, cpm, cpmPrecision,
                        adm, sayMedPart, moPubPart, rtbJson);
            } else {
                throw new Exception("Empty adm in " + json.toString());
            }
        } else {
            return new LineItem(sid, waterfallSid, adType, network, placementId, cpm, cpmPrecision,
                    sayMedPart, moPubPart);
        }
    }
}
