/*
 * Watches one line item's ad show and reports plugin callbacks that come out of order or never
 * come. Construction arms a 10 s show timeout and a repeating watchdog. The plugin's
 * onAdShowRequested, onAdShowStarted, onAdRewarded and onAdDismissed set flags and move _state
 * forward. Lifecycle pause and resume events also advance it: a foreground start waits for a
 * pause, a pause waits for a resume, and a resume arms a 3 s dismiss timeout. Timeouts end in
 * dismiss plus either onShowError or onForceDismiss on the listener, and every report goes to the
 * server log.
 */
package by.pellevan.med.plugins;

import android.app.Activity;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Locale;

import unnamed.AdNetwork;
import unnamed.ErrorCodes;
import unnamed.Lifecycle;
import unnamed.LineItem;
import unnamed.SdkContext;

public final class ShowGuard implements Lifecycle.LifecycleListener {
    /**
     * onShowError fires when the ad is given up without having started or rewarded; onForceDismiss
     * fires when it started or rewarded but never closed.
     */
    public interface Listener {
        void onShowError(int errorCode, String message);
        void onForceDismiss();
    }

    public ShowGuard(LineItem lineItem,
            SdkContext sdkContext, Listener listener) {
        _lineItem = lineItem;
        _context = sdkContext;
        _listener = listener;
        // This runs after 10 s unless cancelTimers removes it. The watchdog is separate and stops
        // at the first started, rewarded or dismissed callback.
        sdkContext.handler.postDelayed(showTimeoutRunnable, firstShowTimeoutMillis);
        startWatchdog();
    }

    /**
     * The terminal step. Afterwards both timeouts return early on their state checks, and started
     * and rewarded calls are reported and ignored.
     */
    public void dismiss() {
        _state = State.Dismissed;
        this._context.lifecycle.removeListener(this);
        cancelTimers();
        stopWatchdog();
    }

    public void onAdShowRequested() {
        // Only the first call is recorded. The flag is set before the checks below, which report
        // but never change _state.
        if (_adShowRequested) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowRequested was called twice");
            return;
        }

        _adShowRequested = true;

        if (_state != State.WaitingForShow) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    String.format(
                            "ShowGuard.onAdShowRequested was called in %s state",
                            _state.toString()));
        }
        if (_adStarted) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowRequested was called after ShowGuard.onAdShowStarted");
        }
        if (_adRewarded) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowRequested was called after ShowGuard.onAdRewarded");
        }
    }

    public void onAdShowStarted() {
        // The watchdog stops even when this call is then rejected as a duplicate or as too late.
        stopWatchdog();
        if (_adStarted) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowStarted was called twice");
            return;
        }
        if (_adRewarded) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowStarted was called after ShowGuard.onAdRewarded");
            return;
        }
        if (_state == State.Dismissed) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowStarted was called after dismiss");
            return;
        }

        // This is set before the missing-request check, so a start without a request is still
        // accepted.
        _adStarted = true;

        if (!_adShowRequested) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdShowStarted was called without calling to ShowGuard.onAdShowRequested");
        }

        // Dismissed already returned above, so this catches WaitingForDismiss. For example, the
        // show timeout found the app in background, the app resumed and armed the dismiss wait,
        // and only then did start arrive.
        if (_state.compareTo(State.WaitingForDismiss) >= 0) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, String.format(
                            "ShowGuard.onAdShowStarted was called in %s state",
                            _state.toString()));
            return;
        }

        // In foreground the show timeout stays armed in WaitingForPause, so with no pause within
        // 10 s of construction the guard dismisses with an error. In background the timer is
        // cancelled and the guard waits for resume.
        _context.lifecycle.addListener(this);
        if (this._context.lifecycle.isInForeground()) {
            _state = State.WaitingForPause;
        } else {
            cancelTimers();
            _state = ShowGuard.State.WaitingForResume;
        }
    }

    public void onAdRewarded() {
        stopWatchdog();
        if (_adRewarded) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdRewarded was called twice");
            return;
        }
        if (_state == State.Dismissed) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdRewarded was called after dismiss");
            return;
        }

        _adRewarded = true;

        if (!_adShowRequested) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdRewarded was called without calling to ShowGuard.onAdShowRequested");
        }
        if (!_adStarted) {
            // errorCodeFor gives exempt networks a different code for this omission.
            reportError(errorCodeFor(_lineItem),
                    String.format(
                            "ShowGuard.onAdRewarded was called without calling to ShowGuard.onAdShowStarted. Now in %s",
                            this._context.lifecycle.isInForeground() ? "foreground" : "background"));
        }
        // Already waiting for the close, so a reward here needs no new step.
        if (_state == State.WaitingForDismiss) {
            return;
        }
        if (_state.compareTo(State.WaitingForDismiss) > 0) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR, String.format(
                            "ShowGuard.onAdRewarded was called in %s state",
                            _state.toString()));
            return;
        }

        // Reached from WaitingForShow, WaitingForPause or WaitingForResume. Foreground arms the 3
        // s dismiss wait, and background waits for the app to come back.
        if (_context.lifecycle.isInForeground()) {
            startWaitingForDismiss();
        } else {
            startWaitingForResume();
        }
    }

    /**
     * dismiss runs on every path, so this call ends the guard even after reporting errors; a
     * second call is reported as coming after dismiss.
     */
    public void onAdDismissed() {
        stopWatchdog();
        if (_state == State.Dismissed) {
            reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                    "ShowGuard.onAdDismissed was called after dismiss");
        } else {
            if (!_adShowRequested) {
                reportError(ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR,
                        "ShowGuard.onAdDismissed was called without calling to ShowGuard.onAdShowRequested");
            }
            if (!_adStarted) {
                reportError(errorCodeFor(_lineItem),
                        "ShowGuard.onAdDismissed was called without calling to ShowGuard.onAdShowStarted");
            }
        }

        dismiss();
    }

    /**
     * The watchdog is not touched here; only stopWatchdog removes it.
     */
    private void cancelTimers() {
        _context.handler.removeCallbacks(showTimeoutRunnable);
        _context.handler.removeCallbacks(dismissTimeoutRunnable);
    }

    @Override
    public void onPause(Activity activity) {
        if (_state == State.WaitingForPause) {
            startWaitingForResume();
        }
    }

    @Override
    public void onResume(Activity activity) {
        // The app returning after the ad moves to the timed wait for the close.
        if (_state == State.WaitingForResume) {
            startWaitingForDismiss();
        }
    }

    private final Runnable showTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // From WaitingForResume onward the show timeout has nothing left to check.
            if (_state.compareTo(State.WaitingForResume) >= 0) {
                return;
            }

            // In foreground the guard gives up and notifies the listener. In background it only
            // pings the server log and waits for resume without a deadline.
            if (_context.lifecycle.isInForeground()) {
                // Dismissing before notifying means anything the listener calls back into already
                // sees Dismissed.
                dismiss();
                String descriptiveMessage = describe(String.format(Locale.ENGLISH, "didn't start showing. Dismissing. Timeout %d millis", firstShowTimeoutMillis));
                _context.serverLog.logError(_lineItem, ErrorCodes.PLUGIN_SHOW_GUARD_ERROR, descriptiveMessage);
                _listener.onShowError(ErrorCodes.PLUGIN_SHOW_GUARD_ERROR, descriptiveMessage);
            } else {
                reportError(ErrorCodes.PLUGIN_SHOW_GUARD_PING, String.format(Locale.ENGLISH, "didn't start showing. Waiting. Timeout %d millis", firstShowTimeoutMillis));
                startWaitingForResume();
            }
        }
    };

    private void startWaitingForResume() {
        // Foreground here is logged as ILLEGAL_STATE, but the state still moves.
        if (_context.lifecycle.isInForeground()) {
            _context.serverLog.logError(_lineItem, ErrorCodes.ILLEGAL_STATE, "Call to ShowGuard.startWaitingForResume while app is in foreground");
        }

        cancelTimers();
        _state = State.WaitingForResume;
        _context.lifecycle.addListener(this);
    }

    private void startWaitingForDismiss() {
        if (!_context.lifecycle.isInForeground()) {
            _context.serverLog.logError(_lineItem, ErrorCodes.ILLEGAL_STATE, "Call to ShowGuard.startWaitingForDismiss while app is in background");
        }

        // Removing first leaves at most one dismiss timeout pending, even when reached twice.
        cancelTimers();
        _state = State.WaitingForDismiss;
        _context.handler.postDelayed(dismissTimeoutRunnable, dismissTimeoutMillis);
    }

    private final Runnable dismissTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Ignores runs that no longer match the state, for example after onAdDismissed.
            if (_state != State.WaitingForDismiss) {
                return;
            }

            dismiss();
            // Started or rewarded counts as a closable ad: a reward without a start still gets
            // onForceDismiss with the ping code, while neither gets onShowError.
            boolean closing = _adStarted || _adRewarded;
            int errorCode = closing ? ErrorCodes.PLUGIN_SHOW_GUARD_PING : ErrorCodes.PLUGIN_SHOW_GUARD_ERROR;
            String descriptiveMessage = describe(String.format(Locale.ENGLISH, "didn't close. %s. Timeout %d millis.",
                    closing ? "Closing" : "With error", dismissTimeoutMillis));
            _context.serverLog.logError(_lineItem, errorCode, descriptiveMessage);
            if (closing) {
                _listener.onForceDismiss();
            } else {
                _listener.onShowError(errorCode, descriptiveMessage);
            }
        }
    };

    // Each watchdog check waits longer than the previous one.
    private long computeWatchdogDelay() {
        return responseCheckIntervalMillis * checkCount;
    }

    private void startWatchdog() {
        // elapsedRealtime keeps counting through deep sleep, so the measured silence includes
        // sleep.
        _startedAtMillis = SystemClock.elapsedRealtime();
        _context.handler.postDelayed(_watchdogRunnable, computeWatchdogDelay());
    }

    private void stopWatchdog() {
        _context.handler.removeCallbacks(_watchdogRunnable);
    }

    private final Runnable _watchdogRunnable = new Runnable() {
        @Override
        public void run() {
            ++checkCount;

            long millis = SystemClock.elapsedRealtime() - _startedAtMillis;
            // Checks before 90 s are plain pings. With the schedule above, the first check past
            // the threshold, at about 112 s, sends the one-time FREEZE report followed by a
            // FREEZE_PING, and later checks send only FREEZE_PING.
            int errorCode = (millis < unresponsiveThresholdMillis) ? ErrorCodes.PLUGIN_SHOW_GUARD_PING : ErrorCodes.PLUGIN_SHOW_GUARD_FREEZE_PING;
            if (errorCode == ErrorCodes.PLUGIN_SHOW_GUARD_FREEZE_PING && !unresponsiveReported) {
                unresponsiveReported = true;
                reportError(ErrorCodes.PLUGIN_SHOW_GUARD_FREEZE, String.format(Locale.ENGLISH, "isn't responding for %d millis", millis));
            }
            reportError(errorCode, String.format(Locale.ENGLISH, "isn't responding for %d millis", millis));
            // Reschedules itself with no limit until stopWatchdog runs.
            _context.handler.postDelayed(this, computeWatchdogDelay());
        }
    };

    private void reportError(int errorCode, String message) {
        _context.serverLog.logError(_lineItem, errorCode, describe(message));
    }

    private String describe(String text) {
        // Produces "Plugin <network> <text> (<line item>)" for every report.
        return String.format(Locale.ENGLISH, "Plugin %s %s (%s)", _lineItem.getNetwork().toString(), text, _lineItem.toString());
    }

    private final LineItem _lineItem;
    private final SdkContext _context;
    private final Listener _listener;

    /**
     * The declaration order matters because compareTo in onAdShowStarted, onAdRewarded and the
     * show timeout treats later states as further along.
     */
    enum State {
        WaitingForShow,
        WaitingForPause,
        WaitingForResume,
        WaitingForDismiss,
        Dismissed
    }

    private static final long firstShowTimeoutMillis = 10 * 1000;
    private static final long dismissTimeoutMillis = 3 * 1000;
    private static final long responseCheckIntervalMillis = 4 * 1000;
    private static final long unresponsiveThresholdMillis = 90 * 1000;

    private static final HashSet<AdNetwork> exemptNetworks = new HashSet<AdNetwork>() {{
        add(AdNetwork.UnityAds);
        add(AdNetwork.Facebook);
    }};

    private long _startedAtMillis;

    private State _state = State.WaitingForShow;
    private boolean _adShowRequested = false;
    private boolean _adStarted = false;
    private boolean _adRewarded = false;

    /**
     * Starting at 1 keeps the first watchdog delay at 4 s rather than 0.
     */
    private int checkCount = 1;
    private boolean unresponsiveReported = false;

    // Missing show-started callbacks from these networks are reported with code 0 instead of -901.
    private static int errorCodeFor(LineItem lineItem) {
        return exemptNetworks.contains(lineItem.getNetwork()) ? ErrorCodes.EVENT : ErrorCodes.UNEXPECTED_STATE;
    }
}
