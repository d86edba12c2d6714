/*
 * One-shot timeout for a plugin fetch: construction refreshes privacy data and schedules
 * timeoutTask on the shared handler, and dismiss removes it. Banners get 10000 ms and every other
 * ad type 30000 ms. If the task runs while not dismissed, it dismisses itself and reports
 * PLUGIN_FETCH_GUARD_ERROR with a message naming the network, the limit and the line item.
 */
package unnamed;

import by.pellevan.med.AdType;

import java.util.Locale;

/** Used for limiting fetch */
public final class FetchTimer {
    private static final long DEFAULT_TIMEOUT_MILLIS = 30000;
    private static final long BANNER_TIMEOUT_MILLIS = 10000;

    public interface TimeoutListener {
        void onFetchTimeout(int code, String message);
    }

    private final LineItem lineItem;
    private final SdkContext services;
    private final TimeoutListener listener;

    /**
     * Checked by timeoutTask so a task that runs after dismiss does nothing.
     */
    private boolean dismissed = false;

    public FetchTimer(LineItem lineItem, SdkContext services, TimeoutListener listener) {

        this.lineItem = lineItem;
        this.services = services;
        this.listener = listener;

        // Each new timer, and so each fetch, triggers a privacy refresh.
        services.privacy.refresh();

        services.handler.postDelayed(timeoutTask, timeoutMillis());
    }

    public void dismiss() {
        dismissed = true;

        services.handler.removeCallbacks(timeoutTask);
    }

    private long timeoutMillis() {
        return lineItem.getAdType() == AdType.Banner ? BANNER_TIMEOUT_MILLIS : DEFAULT_TIMEOUT_MILLIS;
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (dismissed)
                return;

            // Dismissing before notifying means the listener sees an already stopped timer; for a
            // banner the message reads "Plugin <network> wasn't loaded in 10000 millis." followed
            // by the line item text.
            dismiss();
            String message = String.format(Locale.ENGLISH
                    , "Plugin %s wasn't loaded in %d millis. %s"
                    , lineItem.getNetwork().toString(), timeoutMillis(), lineItem.toString());
            listener.onFetchTimeout(ErrorCodes.PLUGIN_FETCH_GUARD_ERROR, message);
        }
    };
}
