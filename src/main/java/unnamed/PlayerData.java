/*
 * Holds device, app, consent and session facts about the current player and serialises them into a
 * flat Gson JsonObject. Optional values (advertising id, app version, screen metrics) are omitted
 * from the JSON when absent. ScreenInfo groups pixel size and DPI so all four are present or
 * absent together.
 */
package unnamed;

import androidx.annotation.Nullable;

import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.network.ConnectionType;
import by.pellevan.med.privacy.Device;

import com.google.gson.JsonObject;

public class PlayerData {
    /**
     * May be null; toJson treats an empty string the same as null.
     */
    @Nullable private final String idfa;
    private final String idfv;
    private final UserGdprConsent gdprConsent;
    private final long gdprConsentTs;
    private final String deviceOs;
    private final String deviceName;
    private final String sessionId;
    private final String locale;
    @Nullable private final ScreenInfo screen;
    private final ConnectionType connection;
    private final Device.Type deviceType;
    @Nullable private final String appVersion;
    /**
     * Always written under "avc", including when it is zero.
     */
    private final int appVersionCode;

    /**
     * Parameter order differs from field order: appVersion and appVersionCode come right after the
     * consent values.
     */
    public PlayerData(
            @Nullable String idfa, String idfv
            , UserGdprConsent gdprConsent, long gdprConsentTs
            , @Nullable String appVersion, int appVersionCode
            , String deviceOs, String deviceName
            , String sessionId, String locale
            , @Nullable ScreenInfo screen
            , ConnectionType connection
            , Device.Type deviceType) {
        this.idfa = idfa;
        this.idfv = idfv;
        this.gdprConsent = gdprConsent;
        this.gdprConsentTs = gdprConsentTs;
        this.deviceOs = deviceOs;
        this.deviceName = deviceName;
        this.sessionId = sessionId;
        this.locale = locale;
        this.screen = screen;
        this.connection = connection;
        this.deviceType = deviceType;
        this.appVersion = appVersion;
        this.appVersionCode = appVersionCode;
    }

    public JsonObject toJson() {
        JsonObject result = new JsonObject();
        // The idfa key is left out when the value is null or empty.
        if (idfa != null && !idfa.isEmpty())
            result.addProperty("idfa", idfa);
        result.addProperty("idfv", idfv);
        // Enum values are written through their getValue codes, not their names.
        result.addProperty("gdprConsent", gdprConsent.getValue());
        result.addProperty("gdprConsentTs", gdprConsentTs);
        // A fixed literal, identical in every payload.
        result.addProperty("sdkVersion", 2020091400);
        result.addProperty("deviceOs", deviceOs);
        result.addProperty("deviceName", deviceName);
        result.addProperty("sessionId", sessionId);
        result.addProperty("locale", locale);
        result.addProperty("connection", connection.getValue());
        result.addProperty("deviceType", deviceType.getValue());
        if (appVersion != null)
            result.addProperty("appVersion", appVersion);
        result.addProperty("avc", appVersionCode);
        // All four screen keys are added together, e.g. a 1080x1920 screen at 420 dpi gives
        // screenWidth 1080, screenHeight 1920, xDpi 420.0 and yDpi 420.0.
        if (screen != null) {
            result.addProperty("screenWidth", screen.screenWidthPixels);
            result.addProperty("screenHeight", screen.screenHeightPixels);
            result.addProperty("xDpi", screen.xDpi);
            result.addProperty("yDpi", screen.yDpi);
        }
        return result;
    }

    public static class ScreenInfo {
        public final int screenWidthPixels;
        public final int screenHeightPixels;
        public final float xDpi;
        public final float yDpi;

        public ScreenInfo(int screenWidthPixels, int screenHeightPixels, float xDpi, float yDpi) {
            this.screenWidthPixels = screenWidthPixels;
            this.screenHeightPixels = screenHeightPixels;
            this.xDpi = xDpi;
            this.yDpi = yDpi;
        }
    }
}
