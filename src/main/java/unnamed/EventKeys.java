/*
 * Holds the string keys used for payload fields, grouped into session and report fields, app and
 * device fields, consent state, waterfall and line-item results, bidding, playback, impression
 * outcomes and per-network item fields. Each key is a fixed literal, so changing a value renames
 * that field everywhere the constant is used.
 */
package unnamed;

public final class EventKeys {
    //region Keys
    public static final String timestamp = "ts";
    public static final String sessionId = "sessionId";
    public static final String reports = "reports";
    public static final String results = "results";

    public static final String requestAppKey = "appKey";
    public static final String sdkVersion = "sdkVersion";
    /**
     * Values often differ from constant names: androidVersionCode holds "avc", and timestamp above
     * holds "ts".
     */
    public static final String androidVersionCode = "avc";

    public static final String pluginVersion = "pluginVersion";
    /**
     * pluginAppId holds the plain "appId" and connectionType below holds "connection", so payloads
     * must be searched by these literal values.
     */
    public static final String pluginAppId = "appId";
    public static final String appVersion = "appVersion";
    public static final String idfa = "idfa";
    public static final String idfv = "idfv";
    public static final String country = "country";
    public static final String locale = "locale";
    public static final String connectionType = "connection";

    public static final String deviceOs = "deviceOs";
    public static final String deviceName = "deviceName";
    public static final String deviceType = "deviceType";
    /**
     * The screen size values drop the Pixels suffix; only the constant names carry the unit.
     */
    public static final String screenWidthPixels = "screenWidth";
    public static final String screenHeightPixels = "screenHeight";
    public static final String xDpi = "xDpi";
    public static final String yDpi = "yDpi";

    public static final String gdprConsent = "gdprConsent";
    /**
     * The consent timestamp uses the short "Ts" suffix, unlike the bare "ts" of timestamp.
     */
    public static final String gdprConsentTimestamp = "gdprConsentTs";
    public static final String isGdprApplicable = "isGdprApplicable";

    public static final String bannerRefreshIntervalMillis = "bannerRefreshIntervalMs";
    public static final String waterfalls = "waterfalls";
    public static final String waterfallSid = "waterfallSid";
    public static final String lineItems = "lineItems";
    /**
     * Spelled "lineitemSid" with a lowercase i, unlike "lineItems" above; JSON keys are
     * case-sensitive.
     */
    public static final String lineItemSid = "lineitemSid";
    /**
     * downstreamConfigs maps to the bare "configs".
     */
    public static final String downstreamConfigs = "configs";
    public static final String networkId = "networkId";
    public static final String networkVersion = "networkVersion";
    public static final String customEventCode = "customEventCode";
    public static final String customEventMessage = "customEventMessage";
    public static final String attemptErrorCode = "attemptErrorCode";
    public static final String attemptErrorMessage = "attemptErrorMessage";
    public static final String precision = "precision";
    /**
     * cpm and precision share their values with mopub_cpm and mopub_precision below, so the same
     * field names appear in both item kinds.
     */
    public static final String cpm = "cpm";

    public static final String placementId = "placementId";
    public static final String networks = "networks";
    public static final String sid = "sid";
    public static final String walkStrategy = "walkStrategy";
    public static final String status = "status";
    /**
     * The latency and duration values here and in the impression group drop the Ms suffix; only
     * the constant names carry the unit.
     */
    public static final String attemptLatencyMs = "attemptLatency";
    public static final String waterfallLatency = "waterfallLatency";
    public static final String waterfallAttemptsCount = "waterfallAttemptsCount";

    public static final String rtb = "rtb";
    public static final String rtbAuction = "rtbAuction";
    public static final String rtbOrder = "rtbOrder";
    /**
     * rtbWinCpm holds "winCPM" in capitals, distinct from the lower-case "cpm" key.
     */
    public static final String rtbWinCpm = "winCPM";
    public static final String rtbWinLineItemSid = "winLineItemSid";
    public static final String rtbAdm = "adm";
    public static final String rtbAuctionId = "rtbAuctionId";

    public static final String seq = "seq";
    public static final String adType = "adType";
    public static final String resume = "resume";
    public static final String suspend = "suspend";
    public static final String player = "player";
    public static final String idleTime = "idleTime";
    public static final String fromItemSid = "fromItemSid";

    public static final String impressionErrorCode = "impressionErrorCode";
    public static final String impressionErrorMessage = "impressionErrorMessage";
    public static final String impressionDurationMs = "impressionDuration";

    public static final String sayMedItem = "sayMed";

    public static final String mopubItem = "moPub";
    /**
     * These use snake case, unlike the camel case above; mopub_placementId holds "placement_id",
     * distinct from placementId's "placementId".
     */
    public static final String mopub_class = "class";
    public static final String mopub_placementId = "placement_id";
    public static final String mopub_networkName = "network_name";
    public static final String mopub_adUnitFormat = "adunit_format";
    public static final String mopub_waterfallSid = "say_waterfall_sid";
    public static final String mopub_cpm = "cpm";
    public static final String mopub_precision = "precision";
    //endregion
}
