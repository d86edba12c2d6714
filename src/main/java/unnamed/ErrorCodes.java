/*
 * Integer error codes used across the reporting classes; LineItemReporter compares against
 * MISSING_PLUGIN and sends REPORT_ERROR, and RtbReportTracker sends ILLEGAL_STATE. Several groups
 * sit in ranges of hundreds: -200s for waterfall codes, -300s and -400s for RTB codes, and -900s
 * for state errors.
 */
package unnamed;

public final class ErrorCodes {
    /**
     * A code chosen from this class is written as the customEventCode field of an ErrorEvent's
     * JSON.
     */
    public static final int EVENT = 0;

    public static final int PLUGIN_SHOW_ERROR = 1;
    private static final int PLUGIN_UNKNOWN_ERROR = -2;

    public static final int PLUGIN_INIT_ERROR = 2;
    private static final int PLUGIN_INVALID_ARGUMENT = -3;
    public static final int INVALID_REQUEST = -4;
    public static final int PLUGIN_TOO_FREQUENTLY = 3;
    public static final int CACHE_TYPE_MISMATCH = -5;
    public static final int REPORT_ERROR = -6;
    public static final int INVALID_SERVER_DATA = -7;
    public static final int UNKNOWN_ENUM_VALUE = -8;
    public static final int SYSTEM_ERROR = -9;
    public static final int UNITY_ADAPTER_ERROR = -10;
    public static final int GDPR_CONSISTENCY_ERROR = -11;

    public static final int PLUGIN_NETWORK_ERROR = 4;

    public static final int PLUGIN_SHOW_GUARD_ERROR = 5;
    public static final int PLUGIN_SHOW_GUARD_PING = 6;
    public static final int PLUGIN_SHOW_GUARD_FREEZE_PING = 7;
    public static final int PLUGIN_FETCH_GUARD_ERROR = 9;

    public static final int PLUGIN_SHOW_GUARD_FREEZE = 10;

    private static final int PLUGIN_INIT_GUARD_ERROR = 8;
    public static final int PLUGIN_KNOWN_INIT_ERROR = 20;

    public static final int CALLER_ERROR = 1000;
    public static final int PLUGIN_INTERNAL_ERROR = 100;
    public static final int PLUGIN_CONFIGURATION_ERROR = -100;
    public static final int PLUGIN_IMPLEMENTATION_ERROR = -101;

    /**
     * LineItemReporter matches this value with == and skips attempt tracking for it, so no other
     * constant may reuse -1.
     */
    public static final int MISSING_PLUGIN = -1;

    public static final int WATERFALL_NOFILL = -200;
    public static final int WATERFALL_MISSING_CONFIG = -201;
    public static final int WATERFALL_EMPTY = -202;
    public static final int WATERFALL_ADTYPE_MISMATCH = -203;

    private static final int RTB_ERROR_BASE = -300;
    /**
     * Derived from the base: -300 - 1 gives -301, and the next constant gives -302.
     */
    private static final int RTB_ERROR_NO_TOKEN = RTB_ERROR_BASE - 1;
    private static final int RTB_ERROR_EXPIRED = RTB_ERROR_BASE - 2;

    public static final int RTB_ITEM_IN_SIMPLE_WATERFALL = -400;
    public static final int RTB_TOKEN_ERROR = -401;
    public static final int RTB_TOKEN_DUPLICATE = -402;
    public static final int RTB_PLUGIN_NOT_INITIALIZED = -403;

    private static final int CUSTOM_EVENT_BASE = 2000;
    /**
     * The base plus an offset, giving 2001 here and 2002 for the reward code.
     */
    private static final int CUSTOM_EVENT_SHOW = CUSTOM_EVENT_BASE + 1;
    private static final int CUSTOM_EVENT_REWARD = CUSTOM_EVENT_BASE + 2;

    public static final int ILLEGAL_STATE = -900;
    public static final int UNEXPECTED_STATE = -901;

    public static final int PLUGIN_CANT_SHOW_AD = -888;

    public static final int UNKNOWN = -1000;
    public static final int LOG_KILL_SWITCH = -1001;

}
