/*
 * Timeout that, when DelayedCallbacks fires it, calls every registered listener with the line item
 * and this notifier.
 */
package unnamed;

import java.util.ArrayList;

public final class TimeoutNotifier extends DelayedCallbacks<TimeoutNotifier.TimeoutListener> {
    public interface TimeoutListener {
        void onTimeout(LineItem lineItem, TimeoutNotifier timeoutNotifier);
    }

    private final LineItem lineItem;
    private final AdDependencies context;

    public TimeoutNotifier(LineItem lineItem, AdDependencies context, long timeoutMillis) {
        super(context, timeoutMillis, null);
        this.lineItem = lineItem;
        this.context = context;
    }

    @Override
    protected void onTimeout() {
        // Iterates over a copy so listeners can register or remove callbacks during the loop; a
        // listener's exception is logged with its class name and the remaining listeners still
        // run.
        for (final TimeoutListener callback : new ArrayList<>(callbacks)) {
            try {
                callback.onTimeout(lineItem, this);
            } catch (Exception e) {
                context.log.logException(lineItem, e, callback.getClass().getSimpleName());
            }
        }
    }
}
