/*
 * Collects diagnostic events and errors from many log methods and sends them to the server in
 * batches through ServerFacade. Each call builds an ErrorEvent stamped with time, session id and
 * sequence number, and dispatch moves it onto the looper thread given to the constructor, where
 * the pending list and rate samples live. Sending starts only after init and is spaced: a new
 * batch goes out at once if the last flush was over ten seconds ago, otherwise ten seconds later.
 * If errors arrive faster than twenty per minute, a kill-switch report is sent and from then on
 * only plain EVENT reports go to the server.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import by.pellevan.med.LogLevel;
import by.pellevan.med.common.ServerFacade;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public final class EventReporter extends AdEventBus.AdEventListener implements ServerLog, ErrorLogger {

    /**
     * Error samples that start before this window are dropped before the rate is measured.
     */
    private static final long errorWindowMs  = 90 * DateUtils.SECOND_IN_MILLIS; // 90 seconds
    /**
     * Kept per millisecond to match errorRate in checkErrorRate: 20 / 60000 is about 0.00033.
     */
    private static final float errorRateThreshold = 20f / (60f * 1000f); // 20 errors per minute
    /**
     * No rate decision until this long after the first event of any kind.
     */
    private static final long quietPeriodMs = 30 * DateUtils.SECOND_IN_MILLIS; // 30 seconds
    /**
     * An error this close to the start of the last sample adds to its count instead of opening a
     * new sample.
     */
    private static final long errorGroupMs = 30 * DateUtils.SECOND_IN_MILLIS; // 30 seconds
    private static final long flushDelayMs = DateUtils.SECOND_IN_MILLIS * 10; // 10 seconds

    /**
     * Thread id of the looper, which dispatch uses to choose between running inline and posting.
     */
    private final long threadId;
    private final Handler handler;
    private ServerFacade serverFacade;
    /**
     * Until init, flush returns without sending, so events pile up in pendingEvents.
     */
    private boolean initialized;

    private final ArrayList<ErrorEvent> pendingEvents = new ArrayList<>();

    /**
     * elapsedRealtime of the last send; 0 lets the first event flush at once unless the device
     * booted under ten seconds ago.
     */
    private long lastFlushTime = 0;
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    // ----- Error Rate -----

    private LinkedList<RateSample> errorSamples = new LinkedList<>();
    /**
     * Only set, never cleared, in this class; volatile because the log methods read it on the
     * caller's thread.
     */
    private volatile boolean errorRateExceeded = false;
    /**
     * Set by the first enqueued event, plain events included, and starts the quiet period.
     */
    private long firstEventTime = 0;

    public EventReporter(Looper threadLooper) {
        threadId = threadLooper.getThread().getId();
        handler = new Handler(threadLooper);
    }

    public void setServerFacade(ServerFacade value) {
        serverFacade = value;
    }

    public void init() {
        initialized = true;
        flush();
    }

    public void logEvent(String message) {
        // Plain events skip the kill-switch check, so they are still reported after error
        // reporting stops.
        MedLogger.log(LogLevel.Info, message);
        ErrorEvent event = newBuilder(ErrorCodes.EVENT).withMessage(message).build();
        dispatch(event);
    }

    public void logException(Throwable throwable, String message) {
        // The crash reporter and local log get the throwable even after the kill switch; only the
        // server report is skipped.
        com.crashlytics.android.Crashlytics.logException(throwable);
        MedLogger.log(LogLevel.Error, message, throwable);
        if (errorRateExceeded) return;
        ErrorEvent event = newBuilder(ErrorCodes.UNKNOWN).withException(throwable).withMethod(message).build();
        dispatch(event);
    }

    public void logException(int code, Throwable throwable, String message) {
        com.crashlytics.android.Crashlytics.logException(throwable);
        MedLogger.log(LogLevel.Error, message, throwable);
        if (errorRateExceeded) return;
        ErrorEvent event = newBuilder(code).withException(throwable).withMethod(message).build();
        dispatch(event);
    }

    public void logError(int code, String message) {
        MedLogger.log(LogLevel.Error, message);
        if (errorRateExceeded) return;
        ErrorEvent event = newBuilder(code).withMessage(message).build();
        dispatch(event);
    }

    public void logError(int code, String message, Throwable throwable, String method) {
        com.crashlytics.android.Crashlytics.logException(throwable);
        MedLogger.log(LogLevel.Error, message, throwable);
        if (errorRateExceeded) return;
        ErrorEvent event = newBuilder(code).withMessage(message).withException(throwable).withMethod(method).build();
        dispatch(event);
    }

    public void logError(AdNetwork network, int code, String message, Throwable throwable, String method) {
        com.crashlytics.android.Crashlytics.logException(throwable);
        MedLogger.log(LogLevel.Error, message, throwable);
        if (errorRateExceeded) return;
        ErrorEvent event = newNetworkBuilder(code, network).withMessage(message).withException(throwable).withMethod(method).build();
        dispatch(event);
    }

    // ----- ServerLog -----

    @Override
    public void logError(LineItem lineItem, int code, String message) {
        MedLogger.log(LogLevel.Error, message);
        if (errorRateExceeded) return;
        ErrorEvent event = newLineItemBuilder(code, lineItem).withMessage(message).build();
        dispatch(event);
    }

    @Override
    public void logException(LineItem lineItem, Throwable throwable, String method) {
        com.crashlytics.android.Crashlytics.logException(throwable);
        MedLogger.log(LogLevel.Error, "", throwable);
        if (errorRateExceeded) return;
        ErrorEvent event = newLineItemBuilder(ErrorCodes.UNKNOWN, lineItem).withException(throwable).withMethod(method).build();
        dispatch(event);
    }

    @Override
    public void logException(AdNetwork network, Throwable throwable, String method) {
        com.crashlytics.android.Crashlytics.logException(throwable);
        MedLogger.log(LogLevel.Error, "", throwable);
        if (errorRateExceeded) return;
        ErrorEvent event = newNetworkBuilder(ErrorCodes.UNKNOWN, network).withException(throwable).withMethod(method).build();
        dispatch(event);
    }

    @Override
    public void logError(AdNetwork network, int code, String message) {
        MedLogger.log(LogLevel.Error, message);
        if (errorRateExceeded) return;
        ErrorEvent event = newNetworkBuilder(code, network).withMessage(message).build();
        dispatch(event);
    }

    @Override
    public void logEvent(LineItem lineItem, String message) {
        MedLogger.log(LogLevel.Info, message);
        ErrorEvent event = newLineItemBuilder(ErrorCodes.EVENT, lineItem).withMessage(message).build();
        dispatch(event);
    }

    @Override
    public void logEvent(AdNetwork network, String message) {
        MedLogger.log(LogLevel.Info, message);
        ErrorEvent event = newNetworkBuilder(ErrorCodes.EVENT, network).withMessage(message).build();
        dispatch(event);
    }

    // ----- AdEventListener -----

    @Override
    public void onWaterfallFailed(String waterfallId, int error, String message) {
        MedLogger.log(LogLevel.Error, message);
        if (errorRateExceeded) return;
        // Failed waterfalls are reported with their id and code and count toward the error rate.
        ErrorEvent event = newBuilder(error).withWaterfallId(waterfallId).withMessage(message).build();
        dispatch(event);
    }

    // ----- Internals -----

    private ErrorEvent.ErrorEventBuilder newBuilder(int code) {
        // Each event takes the next number from SessionIds, the same counter waterfall reports
        // use, plus a fixed SDK version constant.
        return new ErrorEvent.ErrorEventBuilder(code).withTimestampNow()
                .withSessionId(SessionIds.getSessionId(), SessionIds.getNextSeq())
                .withSdkVersion(2020091400);
    }

    /**
     * Adds the plugin and network SDK versions looked up for the line item.
     */
    private ErrorEvent.ErrorEventBuilder newLineItemBuilder(int code, LineItem lineItem) {
        return newBuilder(code).withLineItem(lineItem)
                .withPluginVersion(LineItemReporter.pluginVersionOfLineItem(lineItem),
                        LineItemReporter.networkSdkVersionOfLineItem(lineItem));
    }

    private ErrorEvent.ErrorEventBuilder newNetworkBuilder(int code, AdNetwork network) {
        return newBuilder(code).withNetwork(network)
                .withPluginVersion(LineItemReporter.pluginVersionOfNetwork(network),
                        LineItemReporter.networkSdkVersionOfNetwork(network));
    }

    private void dispatch(final ErrorEvent event) {
        // Inline on the looper thread, posted otherwise, so enqueue touches pendingEvents and
        // errorSamples on that one thread.
        if (threadId == Thread.currentThread().getId()) {
            enqueue(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    enqueue(event);
                }
            });
        }
    }

    private void enqueue(ErrorEvent event) {
        if (firstEventTime == 0) {
            firstEventTime = SystemClock.elapsedRealtime();
        }
        // Checked again here because the switch may have tripped between the log call and this
        // posted run.
        if (isSuppressed(event)) return;
        checkedEnqueue(event);
    }

    private boolean isSuppressed(ErrorEvent event) {
        if (!errorRateExceeded) return false;
        int code = event.getErrorCode();
        return code != ErrorCodes.EVENT;
    }

    private void checkedEnqueue(ErrorEvent event) {
        try {
            recordError(event);
            // Added before the rate check, so the event that trips the switch goes out in the same
            // batch as the kill-switch report.
            pendingEvents.add(event);
            checkErrorRate();
            // The kill-switch flush may already have emptied the list.
            if (pendingEvents.isEmpty()) return;
            // Only the first event of a batch schedules a send; later ones join it. Example: last
            // flush at 100 s, event at 104 s; 110 s is not before 104 s, so a flush is posted for
            // 114 s.
            if (pendingEvents.size() == 1) {
                if (lastFlushTime + flushDelayMs < SystemClock.elapsedRealtime()) {
                    flush();
                } else {
                    handler.postDelayed(flushTask, flushDelayMs);
                }
            }
        } catch (Exception e) {
            // Failures while queuing are logged locally and not thrown into the caller's code.
            MedLogger.log(LogLevel.Error, "", e);
        }
    }

    private void recordError(ErrorEvent event) {
        int code = event.getErrorCode();
        // Plain events never count toward the error rate.
        if (code == ErrorCodes.EVENT) return;
        long now = SystemClock.elapsedRealtime();
        if (errorSamples.isEmpty()) {
            errorSamples.add(new RateSample(now, 1));
            return;
        }
        RateSample last = errorSamples.getLast();
        long timeSinceLast = now - last.timestamp;
        // Example: a sample opened at 0 s with count 3; an error at 20 s raises it to 4, one at 40
        // s opens a new sample.
        if (timeSinceLast > errorGroupMs) {
            errorSamples.add(new RateSample(now, 1));
        } else {
            last.count++;
        }
    }

    private void checkErrorRate() {
        if (errorRateExceeded) return;

        long now = SystemClock.elapsedRealtime();
        // Drops samples whose start lies more than 90 s back, together with their whole count.
        while (!errorSamples.isEmpty() && errorSamples.getFirst().timestamp + errorWindowMs < now) {
            errorSamples.removeFirst();
        }
        if (errorSamples.isEmpty()) return;

        long sessionLength = now - firstEventTime;
        // Within 30 s of the first event no decision is made.
        if (sessionLength < quietPeriodMs) return;

        long windowLength = now - errorSamples.getFirst().timestamp;
        // Needs at least 15 s (90 s / 6) between the oldest sample and now; a shorter window would
        // turn a brief burst into a very high per-millisecond rate.
        if (windowLength < errorWindowMs / 6) return;

        double errorCount = 0;
        for (RateSample s : errorSamples) {
            errorCount += s.count;
        }
        // Worked case: 10 errors with the oldest sample 20000 ms ago give 10 / 20000 = 0.0005 per
        // ms, above 0.00033, so the switch trips and the message reports 0.0005 × 60000 = 30 per
        // minute.
        double errorRate = errorCount / windowLength;
        if (errorRate > errorRateThreshold) {
            errorRateExceeded = true;
            String message = String.format(Locale.ENGLISH, "Error rate (%d error per minute) is more then %d",
                    (long) (errorRate*60*1000), 20L);
            // The kill-switch report is appended directly, past enqueue and isSuppressed, and sent
            // at once if init has run.
            pendingEvents.add(newBuilder(ErrorCodes.LOG_KILL_SWITCH).withMessage(message).build());
            flush();
        }
    }

    /**
     * One group of errors: timestamp is when the group began and count how many fell within 30 s
     * of it.
     */
    static final class RateSample {
        long timestamp;
        int count;

        RateSample(long timestamp, int count) {
            this.timestamp = timestamp;
            this.count = count;
        }
    }

    /**
     * Set while sendReports runs; a flush entered meanwhile reschedules itself ten seconds later
     * instead of sending.
     */
    private boolean flushing = false;

    public void flush() {
        if (!initialized) return;
        if (pendingEvents.isEmpty()) return;
        if (flushing) {
            handler.postDelayed(flushTask, flushDelayMs);
            return;
        }
        flushing = true;
        lastFlushTime = SystemClock.elapsedRealtime();
        // Copied and cleared before sending, so events queued during the send form the next batch.
        ArrayList<JsonReport> eventsCopy = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        try {
            serverFacade.sendReports(eventsCopy);
        } catch (Exception e) {
            MedLogger.log(LogLevel.Error, "", e);
        } finally {
            flushing = false;
        }
    }

}
