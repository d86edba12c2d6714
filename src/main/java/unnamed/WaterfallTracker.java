/*
 * Turns item and waterfall events into per-waterfall reports: a started report on the first
 * attempt, then a filled or not-filled report carrying the attempt count and latency. Open
 * waterfalls sit in a map keyed by waterfall id from the first onItemAttempt until onItemReady or
 * onWaterfallFailed removes them; a finish with no open record is logged as a report error
 * instead.
 */
package unnamed;

import android.os.SystemClock;

import by.pellevan.med.log.WaterfallReport;

import java.util.HashMap;

public final class WaterfallTracker extends AdEventBus.AdEventListener {
    static final class WaterfallRecord {
        long startedAt;
        long finishedAt;
        int  attempts = 1;

        private WaterfallRecord() {}

        /**
         * Difference of two uptimeMillis readings, which leave out deep sleep; e.g. 1000 to 1450
         * gives 450 ms.
         */
        int getLatency() {
            return (int)(finishedAt - startedAt);
        }
    }

    /**
     * Open waterfalls by id; an entry exists only between the first attempt and the ready or
     * failed event.
     */
    private final HashMap<String, WaterfallRecord> pendingWaterfalls = new HashMap<>();
    private final ReportQueue reports;
    private final SdkContext services;

    public WaterfallTracker(ReportQueue reports, SdkContext services) {
        this.reports = reports;
        this.services = services;
    }

    @Override
    public void onItemAttempt(LineItem item) {
        WaterfallRecord rec = pendingWaterfalls.get(item.getWaterfallId());
        // First attempt for this id: the record starts the clock and the started report goes out
        // once.
        if (rec == null) {
            rec = new WaterfallRecord();
            rec.startedAt = SystemClock.uptimeMillis();
            rec.attempts = 1;
            pendingWaterfalls.put(item.getWaterfallId(), rec);
            reports.add(buildReport(WaterfallReport.Status.WaterfallStarted, item.getWaterfallId()).build());
        } else {
            // Later attempts in the same waterfall only raise the count, e.g. three items tried
            // give attempts 3.
            rec.attempts += 1;
        }
    }

    @Override
    public void onItemReady(LineItem item) {
        WaterfallRecord rec = pendingWaterfalls.get(item.getWaterfallId());
        if (rec == null) {
            services.serverLog.logError(item, ErrorCodes.REPORT_ERROR, "Got onItemReady event, but can't find waterfall started record");
            return;
        }
        // Removed before reporting, so a second ready for the same id is logged as an error
        // instead of reported twice.
        pendingWaterfalls.remove(item.getWaterfallId());
        rec.finishedAt = SystemClock.uptimeMillis();

        WaterfallReport.Builder builder = buildReport(WaterfallReport.Status.WaterfallFilled, item.getWaterfallId()).withLineItem(item)
                .withAttemptsCount(rec.attempts).withLatency(rec.getLatency());
        reports.add(builder.build());
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int errorCode, String errorMessage) {
        WaterfallRecord rec = pendingWaterfalls.get(waterfallId);
        if (rec == null) {
            // Codes from WATERFALL_ADTYPE_MISMATCH up to but not including WATERFALL_NOFILL are
            // not logged when no record exists; any other code without a record is.
            if (errorCode < ErrorCodes.WATERFALL_ADTYPE_MISMATCH || errorCode >= ErrorCodes.WATERFALL_NOFILL) {
                services.serverLog.logError(ErrorCodes.REPORT_ERROR, "Got onWaterfallFailed event, but can't find waterfall started record");
            }
            return;
        }
        pendingWaterfalls.remove(waterfallId);
        rec.finishedAt = SystemClock.uptimeMillis();
        WaterfallReport.Builder builder = buildReport(WaterfallReport.Status.WaterfallNotFilled, waterfallId)
                .withAttemptsCount(rec.attempts).withLatency(rec.getLatency());
        reports.add(builder.build());
    }

    private WaterfallReport.Builder buildReport(WaterfallReport.Status status, String waterfallId) {
        // Uses the same session id and sequence counter as EventReporter, plus a fixed SDK version
        // constant.
        return new WaterfallReport.Builder(status).withWaterfall(waterfallId).withTimestampNow()
                .withSession(SessionIds.getSessionId(), SessionIds.getNextSeq())
                .withSdkVersion(2020091400);
    }
}
