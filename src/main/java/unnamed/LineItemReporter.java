/*
 * Turns line item lifecycle events into LineItemReport entries on the ReportQueue, with timings
 * from SystemClock.uptimeMillis. A LineItemAttempt per line item id lives in the attempts map from
 * the fetch attempt until an error, no-fill, expiry, dismissal or failed show removes it; a ready
 * item stays so a later show can compute idle time. An event without its matching earlier record
 * goes to serverLog as REPORT_ERROR instead of being reported. The dismissed flag links onRewarded
 * and onDismissed, so a reward followed by a dismissal reports ImpFinished once.
 */
package unnamed;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.log.LineItemReport;

import java.util.HashMap;
import java.util.Locale;

public final class LineItemReporter extends AdEventBus.AdEventListener {
    static final class LineItemAttempt {
        /**
         * Uptime milliseconds; 0 means the step has not happened, which the mark* helpers check.
         */
        long attemptStart = 0;
        long attemptEnd = 0;
        long expiredAt = 0;

        long showStart = 0;
        long showEnd = 0;
        /**
         * Set true only by markShowEnding, after a reward; the attempt, finish, expiry and
         * show-start steps reset it to false.
         */
        boolean dismissed = false;

        final String key;

        LineItemAttempt(String key) {
            this.key = key;
        }

        /**
         * Example: attemptStart 1000 and attemptEnd 1800 give 800 ms.
         */
        int getAttemptLatencyMs() {
            return (int)(attemptEnd - attemptStart);
        }

        int getImpressionDurationMs() {
            return (int)(showEnd - showStart);
        }

        /**
         * Time from fetch end to show start, e.g. 1800 to 5000 gives 3200; -1 when the show began
         * without a recorded fetch end, as when startShow created the record.
         */
        int getIdleTimeMs() {
            return attemptEnd <= 0 ? -1 : (int) (showStart - attemptEnd);
        }

        /**
         * Time the item stayed loaded before expiring; with no recorded fetch end, attemptEnd is 0
         * and the result is the raw expiry uptime.
         */
        int getExpiredAfterMs() {
            return (int) (expiredAt - attemptEnd);
        }
    }

    private final ReportQueue reportQueue;
    private final SdkContext services;
    /**
     * Keyed by line item id, so a new attempt for the same id reuses and restarts the existing
     * record.
     */
    private final HashMap<String, LineItemAttempt> attempts = new HashMap<>();

    public LineItemReporter(ReportQueue reportQueue, SdkContext services) {
        this.reportQueue = reportQueue;
        this.services = services;
    }

    @Override
    public void onItemAttempt(LineItem li) {
        startAttempt(li.getId());

        reportQueue.add(newLineItemBuilder(li)
            .withStatus(LineItemReport.Status.AttemptStarted)
            .build(services.serverLog));
    }

    @Override
    public void onItemError(LineItem li, int errorCode, String errorMessage) {
        // Missing-plugin errors are logged directly and leave the attempt record untouched.
        if (errorCode == ErrorCodes.MISSING_PLUGIN) {
            this.services.serverLog.logError(li, errorCode, errorMessage);
            return;
        }
        // The record is read before it is removed, so its latency stays available after removal.
        LineItemAttempt attempt = markFinished(li.getId());
        removeAttempt(li.getId());
        if (attempt == null) {
            services.serverLog.logError(li, ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "Got item fetch error, but can't find " +
                            "attempt event. %s, code %d, message: %s", li.toString(), errorCode,
                            errorMessage));
            return;
        }
        reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.AttemptError)
                .withAttemptLatencyMs(attempt.getAttemptLatencyMs())
                .withError(errorCode, errorMessage)
                .build(this.services.serverLog));
    }

    @Override
    public void onItemNoFill(LineItem li) {
        LineItemAttempt attempt = markFinished(li.getId());
        removeAttempt(li.getId());
        if (attempt == null) {
            services.serverLog.logError(li, ErrorCodes.REPORT_ERROR,
                    String.format("Got item nofill, but can't find attempt event. %s",
                            li.toString()));
            return;
        }
        reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.AttemptNotFilled)
                .withAttemptLatencyMs(attempt.getAttemptLatencyMs())
                .build(this.services.serverLog));
    }

    @Override
    public void onItemReady(LineItem li) {
        // Unlike the other outcomes the record is kept, because onShowRequested and onItemExpired
        // look it up later.
        LineItemAttempt attempt = markFinished(li.getId());
        if (attempt == null) {
            services.serverLog.logError(li, ErrorCodes.REPORT_ERROR,
                    String.format("Got item fetch ready, but can't find attempt event. %s",
                            li.toString()));
            return;
        }
        reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.AttemptFilled)
                .withAttemptLatencyMs(attempt.getAttemptLatencyMs())
                .build(this.services.serverLog));
    }

    @Override
    public void onItemExpired(LineItem li) {
        // markExpired only needs a started attempt; the expiry report's idle time runs from fetch
        // end to now.
        LineItemAttempt attempt = markExpired(li.getId());
        removeAttempt(li.getId());
        if (attempt == null) {
            services.serverLog.logError(li, ErrorCodes.REPORT_ERROR,
                    String.format("Got item expired, but can't find attempt event. %s",
                            li.toString()));
            return;
        }
        reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.AttemptExpired)
                .withIdleTime(attempt.getExpiredAfterMs())
                .build(this.services.serverLog));
    }

    @Override
    public void onShowRequested(LineItem li) {
        // startShow never returns null; it creates a record if the line item had no fetch attempt,
        // and idle time is then -1.
        LineItemAttempt attempt = startShow(li.getId());

        reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.ImpStarted)
                .withIdleTime(attempt.getIdleTimeMs())
                .build(this.services.serverLog));
    }

    @Override
    public void onClick(LineItem li) {
        reportQueue.add(newLineItemBuilder(li)
            .withStatus(LineItemReport.Status.Clicked)
            .build(services.serverLog));
    }

    @Override
    public void onRewarded(LineItem li) {
        // Needs a started show; records the reward time as the show end and sets dismissed, so the
        // later onDismissed does not report the impression again.
        LineItemAttempt attempt = markShowEnding(li.getId());
        if (attempt == null) {
            services.serverLog.logError(li, ErrorCodes.REPORT_ERROR,
                    String.format("Got item rewarded event, but can't find start show event. %s",
                            li.toString()));
            return;
        }

        // Rewarded items get RewardedCompleted before ImpFinished; other ad types send only
        // ImpFinished here.
        if (li.getAdType() == AdType.Rewarded) {
            reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.RewardedCompleted)
                .withImpressionDurationMs(attempt.getImpressionDurationMs())
                .build(services.serverLog));
        }

        reportQueue.add(newLineItemBuilder(li)
            .withStatus(LineItemReport.Status.ImpFinished)
            .withImpressionDurationMs(attempt.getImpressionDurationMs())
            .build(services.serverLog));
    }

    @Override
    public void onDismissed(LineItem li) {
        // Without a prior reward the show end is stamped now; the record is removed either way.
        LineItemAttempt attempt = markShowDismissed(li.getId());
        removeAttempt(li.getId());
        if (attempt == null) {
            services.serverLog.logError(li, ErrorCodes.REPORT_ERROR,
                    String.format("Got item shown event, but can't find start show event. %s",
                            li.toString()));
            return;
        }
        // The impression was already reported when the reward arrived.
        if (attempt.dismissed) {
            return;
        }
        // Reaching here means no reward came, so a rewarded item is reported as skipped before
        // ImpFinished.
        if (li.getAdType() == AdType.Rewarded) {
            reportQueue.add(newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.RewardedSkipped)
                .withImpressionDurationMs(attempt.getImpressionDurationMs())
                .build(services.serverLog));
        }

        reportQueue.add(newLineItemBuilder(li)
            .withStatus(LineItemReport.Status.ImpFinished)
            .withImpressionDurationMs(attempt.getImpressionDurationMs())
            .build(services.serverLog));
    }

    @Override
    public void onShowFailed(LineItem li, int errorCode, String errorMessage) {
        // Shares the show-end step with onDismissed; without a started show the error goes to
        // serverLog under its own code, not REPORT_ERROR.
        LineItemAttempt attempt = markShowDismissed(li.getId());
        removeAttempt(li.getId());

        if (attempt == null) {
            services.serverLog.logError(li, errorCode, errorMessage);
            return;
        }

        LineItemReport.Builder builder = newLineItemBuilder(li)
                .withStatus(LineItemReport.Status.ImpError)
                .withError(errorCode, errorMessage)
                .withImpressionDurationMs(attempt.getImpressionDurationMs());

        reportQueue.add(builder.build(services.serverLog));
    }

    /**
     * Restarts the clock on an existing record instead of replacing it, so attemptEnd and show
     * times from an earlier cycle remain until overwritten or removed.
     */
    private LineItemAttempt startAttempt(String key) {
        LineItemAttempt attempt = attempts.get(key);
        if (attempt == null) {
            attempt = new LineItemAttempt(key);
            attempts.put(key, attempt);
        }
        attempt.dismissed = false;
        attempt.attemptStart = SystemClock.uptimeMillis();
        return attempt;
    }

    private LineItemAttempt markExpired(String key) {
        LineItemAttempt attempt = attempts.get(key);
        if (attempt == null || attempt.attemptStart == 0) {
            return null;
        }
        attempt.dismissed = false;
        attempt.expiredAt = SystemClock.uptimeMillis();
        return attempt;
    }

    /**
     * Returns null when no fetch attempt started, including a record made only by startShow, whose
     * attemptStart is still 0.
     */
    private LineItemAttempt markFinished(String key) {
        LineItemAttempt attempt = attempts.get(key);
        if (attempt == null || attempt.attemptStart == 0) {
            return null;
        }
        attempt.dismissed = false;
        attempt.attemptEnd = SystemClock.uptimeMillis();
        return attempt;
    }

    @NonNull
    private LineItemAttempt startShow(String key) {
        LineItemAttempt attempt = attempts.get(key);
        if (attempt == null) {
            attempt = new LineItemAttempt(key);
            attempts.put(key, attempt);
        }
        attempt.dismissed = false;
        attempt.showStart = SystemClock.uptimeMillis();
        return attempt;
    }

    private LineItemAttempt markShowEnding(String key) {
        LineItemAttempt attempt = attempts.get(key);
        if (attempt == null || attempt.showStart == 0) {
            return null;
        }
        attempt.showEnd = SystemClock.uptimeMillis();
        attempt.dismissed = true;
        return attempt;
    }

    /**
     * Keeps the reward time as showEnd when one was recorded, otherwise stamps the end now; the
     * flag is left as is for the caller to check.
     */
    private LineItemAttempt markShowDismissed(String key) {
        LineItemAttempt attempt = attempts.get(key);
        if (attempt == null || attempt.showStart == 0) {
            return null;
        }
        if (!attempt.dismissed) {
            attempt.showEnd = SystemClock.uptimeMillis();
        }
        return attempt;
    }

    private void removeAttempt(String key) {
        attempts.remove(key);
    }

    /**
     * Each report takes its own sequence value from SessionIds and the current time; plugin and
     * network SDK versions come from NetworkRegistry for the line item's network.
     */
    private LineItemReport.Builder newLineItemBuilder(LineItem li) {
        return new LineItemReport.Builder()
                .withSessionId(SessionIds.getSessionId(), SessionIds.getNextSeq())
                .withLineItem(li)
                .withSdkVersion(2020091400)
                .withPluginVersion(
                        pluginVersionOfLineItem(li),
                        networkSdkVersionOfLineItem(li)
                )
                .withTimestampNow();
    }

    static int pluginVersionOfLineItem(LineItem item) {
        return NetworkRegistry.getPluginVersion(item.getNetwork());
    }

    /**
     * Network-based variants serve RtbReportTracker, which has a network but no line item.
     */
    static int pluginVersionOfNetwork(AdNetwork network) {
        return NetworkRegistry.getPluginVersion(network);
    }

    static String networkSdkVersionOfLineItem(LineItem item) {
        return NetworkRegistry.getNetworkSdkVersion(item.getNetwork());
    }

    static String networkSdkVersionOfNetwork(AdNetwork network) {
        return NetworkRegistry.getNetworkSdkVersion(network);
    }
}
