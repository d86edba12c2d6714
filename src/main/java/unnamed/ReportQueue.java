/*
 * Buffers reports in memory and sends them as one batch every 5 seconds on the SdkContext handler,
 * once init has started the loop.
 */
package unnamed;

import by.pellevan.med.LogLevel;

import java.util.ArrayList;

public final class ReportQueue {
    private static final int FLUSH_INTERVAL_MS = 5000;

    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flush();
            // Reschedules itself after each flush, so flushes repeat every FLUSH_INTERVAL_MS for
            // as long as the handler runs it.
            services.handler.postDelayed(this, FLUSH_INTERVAL_MS);
        }
    };

    private final SdkContext services;
    private final ArrayList<JsonReport> pendingReports = new ArrayList<>();

    public ReportQueue(SdkContext services) {
        this.services = services;
    }

    public void init() {
        services.handler.postDelayed(this.flushRunnable, FLUSH_INTERVAL_MS);
    }

    public void flush() {
        if (this.pendingReports.isEmpty()) {
            return;
        }
        // The batch is copied and cleared before sending; if sendReports throws, the error is
        // logged and that batch is not queued again.
        final ArrayList<JsonReport> reports = new ArrayList<>(this.pendingReports);
        this.pendingReports.clear();

        try {
            this.services.server.sendReports(reports);
        } catch (Exception e) {
            MedLogger.log(LogLevel.Error, "", e);
        }
    }

    public void add(JsonReport report) {
        this.pendingReports.add(report);
    }
}
