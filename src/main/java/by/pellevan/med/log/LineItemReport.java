/*
 * Builds an immutable report of one Status event for one line item and turns it into a JSON
 * object. Builder setters fill the fields, then build(reporter) copies them and runs validate.
 * validate logs each inconsistency as a REPORT_ERROR without failing the build. toJson drops the
 * values left at their unset markers: -1 for cpm, latency and impression duration, 0 for idle time
 * and timestamp, and null for strings and status. It names the error keys after the status. Unlike
 * the client RTB report, cpm and precision come from a LineItem rather than from a direct setter.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.Locale;

import unnamed.ErrorCodes;
import unnamed.EventReporter;
import unnamed.JsonReport;
import unnamed.LineItem;

public final class LineItemReport implements JsonReport {

    private final String sessionId;
    private final int seq;
    private final String lineItemSid;
    private final String waterfallSid;
    /**
     * Copied from the LineItem; validate expects it to be negative exactly when precision is null.
     */
    private final int cpm;
    private final String precision;

    // optional
    private final int sdkVersion;
    private final int pluginVersion;
    private final String networkVersion;
    private final long timestampSeconds;

    // optional
    private final Status status;
    private final int attemptLatency;
    /**
     * -1 means unset. Any value from 0 up is written, and validate never checks it.
     */
    private final int impressionDuration;
    /**
     * 0 means unset; validate requires a positive value for ImpStarted and AttemptExpired.
     */
    private final int idleTime;

    // optional
    private final ErrorInfo error;


    /**
     * getValue is the number toJson writes as status; only AttemptError and ImpError make toJson
     * emit the error details.
     */
    public enum Status {
        AttemptStarted(100),
        AttemptFilled(101),
        AttemptNotFilled(102),
        AttemptError(103),
        AttemptExpired(104),
        ImpStarted(200),
        ImpFinished(201),
        ImpError(202),
        RewardedSkipped(300),
        RewardedCompleted(301),
        Clicked(400);

        private final int _value;

        Status(int value){
            _value = value;
        }

        public int getValue(){
            return _value;
        }
    }


    /**
     * toJson writes the same code and message pair under attempt keys or impression keys, chosen
     * by the status.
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
        private int cpm = -1;
        private String precision = null;
        private int sdkVersion = 0;
        private int pluginVersion = 0;
        private String networkVersion = null;
        private long timestampSeconds;
        private Status status;
        private int attemptLatency = -1;
        private int impressionDuration = -1;
        private int idleTime = 0;
        private ErrorInfo error;

        public Builder withSessionId(String sessionId_, int seq_) {
            sessionId = sessionId_;
            seq = seq_;
            return this;
        }

        /**
         * Overwrites lineItemSid, waterfallSid, cpm and precision together, and lineItem must not
         * be null. A later withWaterfallId replaces the line item's waterfall, but an earlier one
         * is lost. cpm and precision are copied as they are, so only validate checks whether they
         * agree.
         */
        public Builder withLineItem(LineItem lineItem) {
            lineItemSid = lineItem.getId();
            waterfallSid = lineItem.getWaterfallId();
            cpm = lineItem.getCpm();
            precision = lineItem.getCpmPrecision();
            return this;
        }

        public Builder withWaterfallId(String id_) {
            waterfallSid = id_;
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

        /**
         * 0 is kept and written, because only negative values count as unset.
         */
        public Builder withImpressionDurationMs(int impressionDuration_) {
            impressionDuration = impressionDuration_;
            return this;
        }

        public Builder withError(int errorCode_, String errorMessage_) {
            error = new ErrorInfo(errorCode_, errorMessage_);
            return this;
        }

        /**
         * withIdleTime(0) stores 1, so the event still carries an idle time.
         */
        public Builder withIdleTime(int idleTime_) {
            idleTime = idleTime_ == 0 ? 1 : idleTime_;
            return this;
        }

        /**
         * The reporter is used only while the constructor runs validate.
         */
        public LineItemReport build(EventReporter reporter) {
            return new LineItemReport(this, reporter);
        }
    }

    private LineItemReport(Builder builder, EventReporter reporter) {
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
        impressionDuration = builder.impressionDuration;
        idleTime = builder.idleTime;
        error = builder.error;

        // Logged problems do not stop construction, so the caller always gets a report.
        validate(reporter);
    }

    private void validate(EventReporter reporter) {
        boolean attemptFinished = status == Status.AttemptFilled
                || status == Status.AttemptNotFilled
                || status == Status.AttemptError;
        // Finished attempts must carry a latency; for example, AttemptError with the -1 default is
        // logged.
        if (attemptFinished && attemptLatency < 0) {
            reporter.logError(
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "Attempt latency for %s is %d", lineItemSid, attemptLatency));
        }

        boolean hasCpm = cpm >= 0;
        boolean hasCpmPrecision = precision != null;
        // Example mismatches: a LineItem with cpm 150 and a null precision is logged, and so is
        // cpm -1 with a non-null precision.
        if (hasCpm != hasCpmPrecision) {
            reporter.logError(
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "%s cpm: %d, cpmPrecision: %s",
                            lineItemSid, cpm, precision));
        }

        // ImpStarted also needs an idle time here, besides AttemptExpired. Any negative value is
        // logged whatever the status, because it makes both sides of the condition true.
        boolean idleTimeRequired = status == Status.ImpStarted || status == Status.AttemptExpired;
        if ((idleTimeRequired || idleTime < 0) && idleTime <= 0) {
            reporter.logError(
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "Idle time for %s is %d", lineItemSid, idleTime));
        }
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
        // These three are written without a check, and networkVersion is written even when it is
        // null.
        result.addProperty("sdkVersion", sdkVersion);
        result.addProperty("pluginVersion", pluginVersion);
        result.addProperty("networkVersion", networkVersion);
        if (timestampSeconds > 0)
            result.addProperty("ts", timestampSeconds);
        if (status != null)
            result.addProperty("status", status.getValue());
        if (attemptLatency >= 0)
            result.addProperty("attemptLatency", attemptLatency);
        if (impressionDuration >= 0)
            result.addProperty("impressionDuration", impressionDuration);
        if (idleTime > 0)
            result.addProperty("idleTime", idleTime);
        // AttemptError uses the attempt keys and ImpError uses the impression keys; any other
        // status drops the error.
        if (error != null) {
            if (status == Status.AttemptError) {
                result.addProperty("attemptErrorCode", error.errorCode);
                result.addProperty("attemptErrorMessage", error.errorMessage);
            } else if (status == Status.ImpError) {
                result.addProperty("impressionErrorCode", error.errorCode);
                result.addProperty("impressionErrorMessage", error.errorMessage);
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
