/*
 * Builds an immutable error report and turns it into a JSON object for the report queue.
 * ErrorEventBuilder collects optional fields through chained with* calls, build() copies them into
 * an ErrorEvent, and toJson() writes only the fields that were set, plus a fixed status of 500,
 * the error code and a message text. That message joins the supplied messages, the exception with
 * its cause chain, and the method name as a prefix.
 */
package unnamed;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class ErrorEvent implements JsonReport {
    private final static int HTTP_INTERNAL_ERROR = 500;

    /**
     * Each with* setter returns the same builder, so calls chain; setting a field twice keeps the
     * last value, except withMessage, which appends. Only the error code is required.
     */
    public static final class ErrorEventBuilder {
        private final int errorCode;
        private String sessionId;
        private int seq;
        private int sdkVersion;
        private int pluginVersion;
        private String networkVersion;
        private long timestampSeconds;
        private StringBuilder messageBuilder;
        private Throwable exception;
        private String lineItemId;
        private String waterfallId;
        private String method;
        private AdNetwork network;
        /**
         * -1 marks "not set", so toJson omits cpm; only withLineItem changes it.
         */
        private int cpm = -1;
        private String precision = null;

        public ErrorEventBuilder(int errorCode) {
            this.errorCode = errorCode;
        }

        public ErrorEventBuilder withSessionId(String id, int seq) {
            this.sessionId = id;
            this.seq = seq;
            return this;
        }

        public ErrorEventBuilder withSdkVersion(int version) {
            this.sdkVersion = version;
            return this;
        }

        public ErrorEventBuilder withPluginVersion(int pluginVersion, String networkVersion) {
            this.pluginVersion = pluginVersion;
            this.networkVersion = networkVersion;
            return this;
        }

        public ErrorEventBuilder withTimestampSeconds(long timestamp) {
            this.timestampSeconds = timestamp;
            return this;
        }

        /**
         * Seconds since the epoch, by integer division of the millisecond clock, e.g. 1234567 ms
         * gives 1234 s.
         */
        public ErrorEventBuilder withTimestampNow() {
            this.timestampSeconds = System.currentTimeMillis() / 1000L;
            return this;
        }

        public ErrorEventBuilder withException(Throwable e) {
            this.exception = e;
            return this;
        }

        /**
         * The first message starts the buffer and later ones follow on a new line, so
         * withMessage("a").withMessage("b") yields "a\nb".
         */
        public ErrorEventBuilder withMessage(String msg) {
            if (this.messageBuilder == null) {
                this.messageBuilder = new StringBuilder();
                this.messageBuilder.append(msg);
            } else {
                this.messageBuilder.append('\n').append(msg);
            }
            return this;
        }

        /**
         * Copies id, waterfall id, network, cpm and precision at call time; li must not be null,
         * and a later withWaterfallId or withNetwork call overwrites those two fields.
         */
        public ErrorEventBuilder withLineItem(LineItem li) {
            this.lineItemId = li.getId();
            this.waterfallId = li.getWaterfallId();
            this.network = li.getNetwork();
            this.cpm = li.getCpm();
            this.precision = li.getCpmPrecision();
            return this;
        }

        public ErrorEventBuilder withWaterfallId(String id) {
            this.waterfallId = id;
            return this;
        }

        public ErrorEventBuilder withMethod(String method) {
            this.method = method;
            return this;
        }

        public ErrorEventBuilder withNetwork(AdNetwork network) {
            this.network = network;
            return this;
        }

        public ErrorEvent build() {
            return new ErrorEvent(this);
        }
    }

    private final String sessionId;
    private final int seq;
    private final String lineItemSid;
    private final String waterfallSid;
    private final AdNetwork network;
    private final int cpm;
    private final String precision;
    private final int sdkVersion;
    private final int pluginVersion;
    private final String networkVersion;
    private final long timestampSeconds;

    private final String method;

    private final int errorCode;
    private final String messageText;
    private final Throwable exception;

    /**
     * The message buffer becomes a String once here, so further withMessage calls on the builder
     * do not change this event; messageText stays null if withMessage was never called.
     */
    private ErrorEvent(ErrorEventBuilder builder) {
        this.sessionId = builder.sessionId;
        this.seq = builder.seq;
        this.sdkVersion = builder.sdkVersion;
        this.pluginVersion = builder.pluginVersion;
        this.networkVersion = builder.networkVersion;
        this.timestampSeconds = builder.timestampSeconds;
        this.errorCode = builder.errorCode;

        if (builder.messageBuilder != null) {
            this.messageText = builder.messageBuilder.toString();
        } else {
            this.messageText = null;
        }

        this.lineItemSid = builder.lineItemId;
        this.waterfallSid = builder.waterfallId;
        this.network = builder.network;
        this.exception = builder.exception;
        this.method = builder.method;
        this.cpm = builder.cpm;
        this.precision = builder.precision;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public JsonObject toJson() {
        // Null strings, a null network, a negative cpm and a timestamp of zero or less are left
        // out; seq, both versions, status, code and message are always written.
        JsonObject obj = new JsonObject();
        if (this.sessionId != null) {
            obj.addProperty("sessionId", this.sessionId);
        }
        obj.addProperty("seq", this.seq);

        if (this.lineItemSid != null) {
            obj.addProperty("lineitemSid", this.lineItemSid);
        }
        if (this.waterfallSid != null) {
            obj.addProperty("waterfallSid", this.waterfallSid);
        }
        if (this.network != null) {
            obj.addProperty("networkId", this.network.getValue());
        }
        if (this.cpm >= 0) {
            obj.addProperty("cpm", this.cpm);
        }
        if (this.precision != null) {
            obj.addProperty("precision", this.precision);
        }

        obj.addProperty("sdkVersion", this.sdkVersion);
        obj.addProperty("pluginVersion", this.pluginVersion);
        if (this.networkVersion != null) {
            obj.addProperty("networkVersion", this.networkVersion);
        }

        if (this.timestampSeconds > 0) {
            obj.addProperty("ts", this.timestampSeconds);
        }

        // Every error event carries 500 as its status, whatever the error code.
        obj.addProperty("status", HTTP_INTERNAL_ERROR);
        obj.addProperty("customEventCode", this.errorCode);
        obj.addProperty("customEventMessage", this.buildCustomMessage());
        return obj;
    }

    /**
     * No text and no exception gives ""; text alone gives the text; otherwise the exception chain
     * follows the text and a newline. For example, text "load failed" with an IOException caused
     * by a SocketException yields "load failed\n<IOException line>\nCaused by: <SocketException
     * line>".
     */
    private String buildCustomMessage() {
        String message;
        if (this.messageText == null && this.exception == null) {
            message = "";
        } else if (this.messageText != null && this.exception == null) {
            message = this.messageText;
        } else {
            StringBuilder text;
            if (this.messageText == null) {
                text = new StringBuilder();
            } else {
                text = new StringBuilder(this.messageText).append('\n');
            }
            Throwable t = this.exception;
            while (true) {
                text.append(describeThrowable(t));
                // The walk stops at the first null cause or at a throwable that names itself as
                // its cause.
                if (t.getCause() != null && t.getCause() != t) {
                    text.append("\nCaused by: ");
                    t = t.getCause();
                    continue;
                }
                break;
            }
            message = text.toString();
        }

        String prefix;
        if(this.method == null) {
            prefix = "";
        } else {
            // With method "show" and message "x" the result is "In method show: x"; with no method
            // there is no prefix.
            prefix = "In method " + this.method + ": ";
        }

        return prefix + message;

    }

    /**
     * Uses the top stack frame when there is one, e.g. "java.lang.IllegalStateException: bad
     * (com.example.Foo.run in Foo.java:42)"; with an empty trace only toString() is used.
     * Locale.ENGLISH keeps the line number in ASCII digits.
     */
    private static String describeThrowable(Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        if (trace == null || trace.length == 0) {
            return t.toString();
        } else {
            StackTraceElement location = trace[0];
            return String.format(
                    Locale.ENGLISH,
                    "%s (%s.%s in %s:%d)",
                    t.toString(),
                    location.getClassName(),
                    location.getMethodName(),
                    location.getFileName(),
                    location.getLineNumber()
            );
        }
    }
}
