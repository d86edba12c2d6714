/*
 * Reports RTB bid attempts per placement as ClientRtbReport entries, each tied to a line item and
 * its waterfall. An AttemptRecord per placement id moves through start (onRtbAttempt), end (error,
 * no-fill or ready) and expiry, and calls out of that order are logged as ILLEGAL_STATE instead of
 * reported. A report needs a waterfall id for one of the placement's line items. The line item to
 * waterfall map is filled from config when onItemAttempt sees a waterfall, and reports made before
 * that wait in pendingReports and are retried on each load.
 */
package unnamed;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import by.pellevan.med.log.ClientRtbReport;
import by.pellevan.med.mediation.WaterfallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class RtbReportTracker extends AdEventBus.AdEventListener {
    /**
     * Example: start 1000, end 1250 and expiry 61250 give a latency of 250 ms and an idle time of
     * 60000 ms. Zero in a field means that step has not happened.
     */
    static class AttemptRecord {
        long startMillis = 0;
        long endMillis = 0;
        long expiredMillis = 0;

        private AttemptRecord() {}

        int getAttemptLatencyMs() {
            return (int)(endMillis - startMillis);
        }

        int getIdleTimeMs() {
            return (int)(expiredMillis - endMillis);
        }

        boolean isFinished() {
            return endMillis > 0;
        }

        boolean isExpired() {
            return expiredMillis > 0;
        }
    }

    /**
     * Keeps the placement with its builder so its line item ids can be matched again after a later
     * waterfall load.
     */
    static class PendingReport {
        final Placement request;
        final ClientRtbReport.Builder builder;

        private PendingReport(Placement request, ClientRtbReport.Builder builder) {
            this.request = request;
            this.builder = builder;
        }
    }

    private final ReportQueue reportQueue;
    private final SdkContext services;

    /**
     * Line item id to waterfall id, filled by loadWaterfall and never cleared here.
     */
    private final HashMap<String, String> lineItemWaterfalls = new HashMap<>();
    /**
     * Waterfalls with an attempt in progress, removed when an item becomes ready or the waterfall
     * fails.
     */
    private final HashSet<String> activeWaterfalls = new HashSet<>();
    /**
     * Waterfalls whose line items were loaded into lineItemWaterfalls at least once.
     */
    private final HashSet<String> seenWaterfalls = new HashSet<>();
    private final ArrayList<PendingReport> pendingReports = new ArrayList<>();
    private final HashMap<String, AttemptRecord> rtbAttempts = new HashMap<>();

    public RtbReportTracker(ReportQueue reportQueue, SdkContext services) {
        this.reportQueue = reportQueue;
        this.services = services;
    }

    @Override
    public void onItemAttempt(LineItem li) {
        String waterfallId = li.getWaterfallId();
        // Loads a waterfall the first time it is seen, and again when it is not in progress but
        // deferred reports are waiting, which gives those reports another chance to match.
        if (!seenWaterfalls.contains(waterfallId)
                || (!activeWaterfalls.contains(waterfallId) && !pendingReports.isEmpty())) {
            loadWaterfall(waterfallId);
        }
        activeWaterfalls.add(waterfallId);
        seenWaterfalls.add(waterfallId);
    }

    private void loadWaterfall(String waterfallId) {
        // Every line item of the waterfall is mapped, not just the one that triggered the load.
        WaterfallData waterfall = services.config.getWaterfallDataForId(waterfallId, false);
        for (int i = 0; i < waterfall.size(); i++) {
            LineItem li = waterfall.getLineItem(i);
            lineItemWaterfalls.put(li.getId(), li.getWaterfallId());
        }
        // Copied and cleared first because addOrDeferReport adds unmatched reports back to
        // pendingReports during the loop.
        ArrayList<PendingReport> pendingReportsLocal = new ArrayList<>(pendingReports);
        pendingReports.clear();
        for (PendingReport report: pendingReportsLocal) {
            addOrDeferReport(report.request, report.builder);
        }
    }

    @Override
    public void onItemReady(LineItem li) {
        activeWaterfalls.remove(li.getWaterfallId());
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int errorCode, String errorMessage) {
        activeWaterfalls.remove(waterfallId);
    }

    @Override
    public void onRtbAttempt(Placement requester) {
        startRtbAttempt(requester);
        // startRtbAttempt runs first so the record exists when the outcome callbacks look it up;
        // this starting report carries no latency.
        ClientRtbReport.Builder builder = newReportBuilder(requester.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptStarted);

        addOrDeferReport(requester, builder);
    }

    @Override
    public void onRtbError(Placement requester, int errorCode, String errorMessage) {
        // findActiveAttempt stamps the end time; null means no record or one already finished, and
        // this method logs the first case while the helper logs the second.
        AttemptRecord attempt = findActiveAttempt(requester);
        if (attempt == null) {
            services.serverLog.logError(requester.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    String.format(Locale.ENGLISH, "Got onRtbError, but can't find attempt record. " +
                            "Original error: %d %s", errorCode, errorMessage));
            return;
        }

        ClientRtbReport.Builder builder = newReportBuilder(requester.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptError)
            .withError(errorCode, errorMessage)
            .withAttemptLatencyMs(attempt.getAttemptLatencyMs());

        addOrDeferReport(requester, builder);
    }

    @Override
    public void onRtbNoFill(Placement requester) {
        AttemptRecord attempt = findActiveAttempt(requester);
        if (attempt == null) {
            services.serverLog.logError(requester.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    "Got onRtbNoFill, but can't find attempt record.");
            return;
        }

        ClientRtbReport.Builder builder = newReportBuilder(requester.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptNotFilled)
            .withAttemptLatencyMs(attempt.getAttemptLatencyMs());

        addOrDeferReport(requester, builder);
    }

    @Override
    public void onRtbReady(Placement requester, int cpm) {
        AttemptRecord attempt = findActiveAttempt(requester);
        if (attempt == null) {
            services.serverLog.logError(requester.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    "Got onRtbReady, but can't find attempt record.");
            return;
        }

        ClientRtbReport.Builder builder = newReportBuilder(requester.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptFilled)
            .withCpm(cpm)
            .withAttemptLatencyMs(attempt.getAttemptLatencyMs());

        addOrDeferReport(requester, builder);
    }

    @Override
    public void onRtbExpired(Placement requester) {
        // Expiry is accepted only after an outcome ended the attempt and before any earlier
        // expiry.
        AttemptRecord attempt = finishRtbAttempt(requester);
        if (attempt == null) {
            services.serverLog.logError(requester.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    "Got onRtbExpired, but can't find finished record.");
            return;
        }

        ClientRtbReport.Builder builder = newReportBuilder(requester.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptExpired)
            .withIdleTime(attempt.getIdleTimeMs());

        addOrDeferReport(requester, builder);
    }

    private ClientRtbReport.Builder newReportBuilder(AdNetwork network) {
        // Same version and session fields as LineItemReporter's reports; line item and waterfall
        // ids are added only when the report is queued.
        return new ClientRtbReport.Builder()
            .withSdkVersion(2020091400)
            .withPluginVersion(LineItemReporter.pluginVersionOfNetwork(network),
                    LineItemReporter.networkSdkVersionOfNetwork(network))
            .withSessionId(SessionIds.getSessionId(), SessionIds.getNextSeq())
            .withTimestampNow();
    }

    // Reports are sent once a line item of the placement is known to belong to a waterfall,
    // otherwise they are kept until a waterfall is loaded.
    private void addOrDeferReport(Placement placement, ClientRtbReport.Builder builder) {
        // The first line item with a known waterfall wins; timestamp and sequence were set when
        // the builder was made, so a deferred report keeps them.
        for (String id: placement.getLineItems()) {
            String waterfallId = lineItemWaterfalls.get(id);
            if (waterfallId != null) {
                builder.withLineItem(id).withWaterfallId(waterfallId);
                reportQueue.add(builder.build(services.serverLog));
                return;
            }
        }
        pendingReports.add(new PendingReport(placement, builder));
    }

    private void startRtbAttempt(Placement placement) {
        AttemptRecord attempt = rtbAttempts.get(placement.getPlacementId());

        // A new record always replaces the old one; an unfinished previous attempt is only logged,
        // and later outcome callbacks measure from the new start.
        if (attempt != null && !attempt.isFinished()) {
            services.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    placement.getPlacementId() + " didn't finish previous rtb call");
        }

        attempt = new AttemptRecord();
        attempt.startMillis = SystemClock.uptimeMillis();
        rtbAttempts.put(placement.getPlacementId(), attempt);
    }

    @Nullable
    private AttemptRecord findActiveAttempt(Placement placement) {
        AttemptRecord attempt = rtbAttempts.get(placement.getPlacementId());

        // A second outcome for the same attempt is rejected, so end time and latency come from the
        // first one.
        if (attempt != null && attempt.isFinished()) {
            services.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    placement.getPlacementId() + " already finished rtb call");
            return null;
        }
        if (attempt != null) {
            attempt.endMillis = SystemClock.uptimeMillis();
        }
        return attempt;
    }

    @Nullable
    private AttemptRecord finishRtbAttempt(Placement placement) {
        AttemptRecord attempt = rtbAttempts.get(placement.getPlacementId());
        // A missing record comes back as null without logging here; onRtbExpired logs that case.
        if (attempt != null) {
            if (attempt.isExpired()) {
                services.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                        placement.getPlacementId() + " already expired rtb call");
                return null;
            }
            if (!attempt.isFinished()) {
                services.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                        placement.getPlacementId() + " didn't finish previous rtb call before expiration");
                return null;
            }

            attempt.expiredMillis = SystemClock.uptimeMillis();
        }
        return attempt;
    }

}
