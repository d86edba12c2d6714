/*
 * Builds a report of one waterfall's status and turns it into a JSON object, without validation or
 * a reporter. The Builder constructor fixes the status, chained setters supply the other fields,
 * and build copies them into the final fields. toJson always writes the status, sessionId, seq,
 * waterfallSid, sdkVersion and timestamp. It adds the line item data, the attempt count and the
 * latency only when they are present.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import unnamed.JsonReport;
import unnamed.LineItem;

public final class WaterfallReport implements JsonReport {

    private final WaterfallReport.Status status;
    private final String sessionId;
    private final int seq;
    private final String waterfallSid;
    private final int sdkVersion;
    private final long timestampSeconds;
    /**
     * Kept as a reference, so its id, cpm and precision are read when toJson runs, not when the
     * report is built.
     */
    private final LineItem lineItem;
    private final int attemptsCount;
    /**
     * -1 means unset, but 0 is a valid latency and is written.
     */
    private final int latency;

    public enum Status {
        WaterfallStarted(700),
        WaterfallFilled(701),
        WaterfallNotFilled(702);

        private final int _value;

        Status(int value){
            _value = value;
        }

        public int getValue(){
            return _value;
        }
    }

    public static final class Builder {

        /**
         * Set only by the constructor, so every builder has a status. It must not be null, because
         * toJson calls getValue on it.
         */
        private final WaterfallReport.Status status;
        private String sessionId;
        private int seq;
        private String waterfallSid;
        private int sdkVersion;
        private long timestampSeconds;
        private LineItem lineItem;
        private int attemptsCount;
        private int latency = -1;

        public Builder(WaterfallReport.Status status_) {
            status = status_;
        }

        public WaterfallReport.Builder withSession(String sessionId_, int seq_) {
            sessionId = sessionId_;
            seq = seq_;
            return this;
        }

        public WaterfallReport.Builder withWaterfall(String sid_) {
            waterfallSid = sid_;
            return this;
        }

        public WaterfallReport.Builder withSdkVersion(int sdkVersion_) {
            sdkVersion = sdkVersion_;
            return this;
        }

        public WaterfallReport.Builder withTimestamp(long timestampSeconds_) {
            timestampSeconds = timestampSeconds_;
            return this;
        }

        public WaterfallReport.Builder withTimestampNow() {
            // Truncates to whole seconds. Without this call or withTimestamp the timestamp stays
            // 0, and toJson writes that 0 anyway.
            timestampSeconds = System.currentTimeMillis() / 1000;
            return this;
        }

        public WaterfallReport.Builder withLineItem(LineItem lineItem_) {
            lineItem = lineItem_;
            return this;
        }

        /**
         * Counts of zero or below are left out of the JSON.
         */
        public WaterfallReport.Builder withAttemptsCount(int attemptsCount_) {
            attemptsCount = attemptsCount_;
            return this;
        }

        public WaterfallReport.Builder withLatency(int latency_) {
            latency = latency_;
            return this;
        }

        public WaterfallReport build() {
            return new WaterfallReport(this);
        }

    }

    private WaterfallReport(WaterfallReport.Builder builder) {
        status = builder.status;
        sessionId = builder.sessionId;
        seq = builder.seq;
        waterfallSid = builder.waterfallSid;
        sdkVersion = builder.sdkVersion;
        timestampSeconds = builder.timestampSeconds;
        lineItem = builder.lineItem;
        attemptsCount = builder.attemptsCount;
        latency = builder.latency;
    }

    @Override
    public JsonObject toJson() {
        final JsonObject result = new JsonObject();
        result.addProperty("status", status.getValue());
        // Unlike the other reports, sessionId, waterfallSid and ts are written even when they are
        // unset.
        result.addProperty("sessionId", sessionId);
        result.addProperty("seq", seq);
        result.addProperty("waterfallSid", waterfallSid);
        result.addProperty("sdkVersion", sdkVersion);
        result.addProperty("ts", timestampSeconds);
        // cpm and precision are written as the line item returns them, without the sentinel checks
        // the other reports use.
        if (lineItem != null) {
            result.addProperty("lineitemSid", lineItem.getId());
            result.addProperty("cpm", lineItem.getCpm());
            result.addProperty("precision", lineItem.getCpmPrecision());
        }
        if (attemptsCount > 0)
            result.addProperty("waterfallAttemptsCount", attemptsCount);
        if (latency >= 0)
            result.addProperty("waterfallLatency", latency);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }

}
