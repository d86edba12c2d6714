/*
 * Runs a subclass's onTimeout once a delay has passed, timed with the elapsed-realtime clock.
 * start records the start time, joins the lifecycle listeners and posts a task on the shared
 * handler; cancel undoes all three and zeroes startedAt, which every path treats as the "armed"
 * flag. On resume the elapsed time is checked again, so a delay that ran out while the handler's
 * uptime clock was stopped fires then.
 */
package unnamed;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.LinkedList;

/**
 * Internal class which runs callback after specified delay.
 *
 * The lifecycle is used to re-check the elapsed time on resume.
 */
public abstract class DelayedCallbacks<Callback> implements Lifecycle.LifecycleListener {

    /**
     * Kept free of duplicates by prependCallback; the constructor adds its callback only when it
     * is not null.
     */
    protected final LinkedList<Callback> callbacks = new LinkedList<>();
    private final AdDependencies context;
    private final long delay; // milliseconds
    private final Runnable timeoutTask;
    private long startedAt = 0L;

    protected DelayedCallbacks(AdDependencies pluginDeps, long delay, @Nullable Callback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                onDelayElapsed();
            }
        };
        this.context = pluginDeps;
        this.delay = delay;
    }

    protected DelayedCallbacks(SdkContext sdkContext, long delay, @Nullable Callback callback) {
        this(sdkContext.pluginDeps, delay, callback);
    }

    public synchronized void prependCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.addFirst(callback);
        }
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    synchronized public void start() {
        // Removing the task first lets start be called again to restart the timer without leaving
        // a second pending task.
        context.handler.removeCallbacks(timeoutTask);
        this.startedAt = SystemClock.elapsedRealtime();
        context.lifecycle.addListener(this);
        context.handler.postDelayed(timeoutTask, delay);
    }

    synchronized public void cancel() {
        context.handler.removeCallbacks(timeoutTask);
        context.lifecycle.removeListener(this);
        startedAt = 0L;
    }

    private synchronized void onDelayElapsed() {
        // startedAt is zero after cancel, so a task that was already running and waiting for this
        // lock when cancel ran does nothing.
        if (startedAt > 0L) {
            cancel();
            onTimeout();
        }
    }

    @Override
    public void onPause(Activity activity) {
        // nothing here
    }

    @Override
    public synchronized void onResume(Activity activity) {
        // check also startedAt > 0 to avoid race condition with cancel
        if (startedAt > 0L) {
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - startedAt >= delay) {
                cancel();
                onTimeout();
            } else {
                context.handler.removeCallbacks(timeoutTask);
                // Reposts for the time left. For example, a delay of 5000 started at 1000 and
                // checked at 3000 gives (1000 - 3000) + 5000 = 3000 ms.
                context.handler.postDelayed(timeoutTask, (startedAt - currentTime) + delay);
            }
        }
    }

    protected abstract void onTimeout();
}
