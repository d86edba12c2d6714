/*
 * Builds an immutable client RTB attempt report and turns it into a JSON object. Callers chain
 * Builder setters, then build(reporter) copies every builder field into the final fields and runs
 * validate. validate sends each inconsistency to the reporter as a REPORT_ERROR but still returns
 * the report. toJson writes most values only when they differ from their unset markers: a negative
 * cpm or latency, a zero idle time or timestamp, or a null string or status. toString returns that
 * JSON as compact text.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.Locale;

import unnamed.ErrorCodes;
import unnamed.EventReporter;
import unnamed.JsonReport;

public final class ClientRtbReport implements JsonReport {

    private final String sessionId;
    private final int seq;
    private final String lineItemSid;
    private final String waterfallSid;

    /**
     * The Builder leaves this at -1 when no CPM is given, and validate expects precision to be
     * null in exactly that case.
     */
    private final int cpm;
    private final String precision;

    // optional
    private final int sdkVersion;
    private final int pluginVersion;
    private final String networkVersion;
    private final long timestampSeconds;


    private final int attemptLatency;
    /**
     * Zero means unset; withIdleTime turns a real zero into 1 so that the value still reaches the
     * JSON.
     */
    private final int idleTime;

    private final Status status;

    // optional, for attempt_error
    private final ErrorInfo error;


    /**
     * getValue is the number toJson writes as status; only AttemptError makes toJson emit the
     * error details.
     */
    public enum Status {
        AttemptStarted(600),
        AttemptFilled(601),
        AttemptNotFilled(603),
        AttemptError(605),
        AttemptExpired(606);

        private final int _value;

        Status(int value){
            _value = value;
        }

        public int getValue(){
            return _value;
        }
    }


    /**
     * A code and message pair; the outer class reads the private fields directly when it writes
     * the JSON.
     */
    public static final class ErrorInfo {

        private final int errorCode;
        private final String errorMessage;

        public ErrorInfo (int errorCode_, String errorMessage_){
            errorCode = errorCode_;
            errorMessage = errorMessage_;
        }

    }

    public static final class Builder {

        private String sessionId;
        private int seq;
        private String lineItemSid;
        private String waterfallSid;
        /**
         * With the -1 default, cpm stays out of the JSON until withCpm is called.
         */
        private int cpm = -1;
        private String precision = null;
        private int sdkVersion = 0;
        private int pluginVersion = 0;
        private String networkVersion = null;
        private long timestampSeconds;
        private Status status;
        private int attemptLatency = -1;
        private int idleTime = 0;
        private ErrorInfo error;

        public Builder withSessionId(String sessionId_, int seq_) {
            sessionId = sessionId_;
            seq = seq_;
            return this;
        }

        public Builder withLineItem(String sid_) {
            lineItemSid = sid_;
            return this;
        }

        public Builder withWaterfallId(String sid_) {
            waterfallSid = sid_;
            return this;
        }

        /**
         * Sets precision together with cpm so that validate's pairing check passes. A negative
         * cpm_ still sets precision, which validate logs as a mismatch; toJson then writes
         * precision without cpm.
         */
        public Builder withCpm(int cpm_) {
            cpm = cpm_;
            precision = "exact";
            return this;
        }

        public Builder withSdkVersion(int sdkVersion_) {
            sdkVersion = sdkVersion_;
            return this;
        }

        public Builder withPluginVersion(int pluginVersion_, String networkVersion_) {
            pluginVersion = pluginVersion_;
            networkVersion = networkVersion_;
            return this;
        }

        public Builder withTimestampSeconds(long timestampSeconds_) {
            timestampSeconds = timestampSeconds_;
            return this;
        }

        public Builder withTimestampNow() {
            // Truncates to whole seconds; for example, 12,345 ms becomes 12.
            timestampSeconds = System.currentTimeMillis() / 1000;
            return this;
        }

        public Builder withStatus(Status status_) {
            status = status_;
            return this;
        }

        public Builder withAttemptLatencyMs(int attemptLatency_) {
            attemptLatency = attemptLatency_;
            return this;
        }

        public Builder withError(int errorCode_, String errorMessage_) {
            error = new ErrorInfo(errorCode_, errorMessage_);
            return this;
        }

        public Builder withIdleTime(int idleTime_) {
            // withIdleTime(0) stores 1 and withIdleTime(5) stores 5. withIdleTime(-3) stores -3,
            // which validate logs.
            idleTime = idleTime_ == 0 ? 1 : idleTime_;
            return this;
        }

        /**
         * The reporter is used only for validation during construction and is not kept.
         */
        public ClientRtbReport build(EventReporter reporter) {
            return new ClientRtbReport(this, reporter);
        }
    }

    private ClientRtbReport(Builder builder, EventReporter reporter) {
        sessionId = builder.sessionId;
        seq = builder.seq;
        lineItemSid = builder.lineItemSid;
        waterfallSid = builder.waterfallSid;

        cpm = builder.cpm;
        precision = builder.precision;
        sdkVersion = builder.sdkVersion;
        pluginVersion = builder.pluginVersion;
        networkVersion = builder.networkVersion;
        timestampSeconds = builder.timestampSeconds;
        status = builder.status;
        attemptLatency = builder.attemptLatency;
        idleTime = builder.idleTime;
        error = builder.error;

        // Runs after every field is set; problems are logged rather than thrown, so an invalid
        // report is still returned.
        validate(reporter);
    }

    private void validate(EventReporter reporter) {
        // Only finished attempts need a latency; AttemptStarted and AttemptExpired may keep the -1
        // default.
        boolean attemptFinished = status == Status.AttemptFilled
                || status == Status.AttemptNotFilled
                || status == Status.AttemptError;
        if (attemptFinished && attemptLatency < 0) {
            reporter.logError(
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "Attempt latency for %s is %d", lineItemSid, attemptLatency));
        }

        boolean hasCpm = cpm >= 0;
        boolean hasCpmPrecision = precision != null;
        if (hasCpm != hasCpmPrecision) {
            reporter.logError(
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "%s cpm: %d, cpmPrecision: %s",
                            lineItemSid, cpm, precision));
        }

        boolean idleTimeRequired = status == Status.AttemptExpired;
        // Logs any negative idle time for every status, and for AttemptExpired also the unset 0.
        // For example, AttemptExpired with no withIdleTime call has 0 and is logged, while
        // AttemptFilled with 0 is not.
        if ((idleTimeRequired || idleTime < 0) && idleTime <= 0) {
            reporter.logError(
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "Idle time for %s is %d", lineItemSid, idleTime));
        }

        // A missing waterfall id is logged but still allowed; toJson then omits the property.
        if (waterfallSid == null)
            reporter.logError(ErrorCodes.REPORT_ERROR, "Client rtb report has no waterfallId");
    }

    @Override
    public JsonObject toJson() {
        final JsonObject result = new JsonObject();
        if (sessionId != null)
            result.addProperty("sessionId", sessionId);
        result.addProperty("seq", seq);
        if (lineItemSid != null)
            result.addProperty("lineitemSid", lineItemSid);
        if (waterfallSid != null)
            result.addProperty("waterfallSid", waterfallSid);
        if (cpm >= 0)
            result.addProperty("cpm", cpm);
        if (precision != null)
            result.addProperty("precision", precision);
        result.addProperty("sdkVersion", sdkVersion);
        result.addProperty("pluginVersion", pluginVersion);
        // Written even when null, unlike the guarded fields. seq, sdkVersion and pluginVersion are
        // likewise always written, as 0 when unset.
        result.addProperty("networkVersion", networkVersion);
        // An unset timestamp is 0 and is omitted.
        if (timestampSeconds > 0)
            result.addProperty("ts", timestampSeconds);
        if (status != null)
            result.addProperty("status", status.getValue());
        if (attemptLatency >= 0)
            result.addProperty("attemptLatency", attemptLatency);
        if (idleTime > 0)
            result.addProperty("idleTime", idleTime);
        // An error set with any status other than AttemptError is dropped from the JSON.
        if (error != null) {
            if (status == Status.AttemptError) {
                result.addProperty("attemptErrorCode", error.errorCode);
                result.addProperty("attemptErrorMessage", error.errorMessage);
            }
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }
}
