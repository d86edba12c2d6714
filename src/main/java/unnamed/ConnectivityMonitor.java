/*
 * Tracks whether the device has an active network, tells registered listeners about changes and
 * holds back work until the device is online. init reads the state once and then re-reads it on
 * every connectivity broadcast, which is delivered on the handler. update acts only when the state
 * changed: it notifies a snapshot of the listeners and, on reconnecting, posts the queued
 * runnables. The listeners list serves as the lock for the listener list, the pending queue and
 * changes to the flag.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class ConnectivityMonitor {
    public static interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }

    private final ThreadHandler handler;
    private final ErrorLogger logger;
    private final ArrayList<ConnectivityListener> listeners = new ArrayList<>();
    private final ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    /** Counts as connected until init has read the device's state. */
    private volatile boolean connected = true;
    private ConnectivityManager manager;

    public ConnectivityMonitor(ThreadHandler handler, ErrorLogger logger) {
        this.handler = handler;
        this.logger = logger;
    }

    /**
     * Reads the current state and follows the connectivity broadcasts, which arrive on the handler.
     */
    public void init(Context context) {
        try {
            // If the lookup or the registration throws, the error is logged, no broadcasts are
            // followed, and the flag keeps its current value from then on.
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This first read notifies listeners only when the device is offline, because the flag
            // starts as connected.
            update();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    update();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
        } catch (Exception e) {
            logger.logException(e, "ConnectivityMonitor.init");
        }
    }

    private void update() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean nowConnected = info != null && info.isConnected();
        ArrayList<ConnectivityListener> cloned;
        ArrayList<Runnable> queued = new ArrayList<>();
        synchronized (listeners) {
            // An unchanged state returns here, so repeated broadcasts neither notify listeners nor
            // flush the queue.
            if (nowConnected == connected) {
                return;
            }
            connected = nowConnected;
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners while it is being notified.
            cloned = new ArrayList<>(listeners);
            if (nowConnected) {
                // Queued work is released only on reconnecting; going offline leaves the queue
                // untouched.
                queued.addAll(pendingRunnables);
                pendingRunnables.clear();
            }
        }
        for (ConnectivityListener listener : cloned) {
            if (nowConnected) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
        // Posted one by one, so forget can still take back work that has not run yet.
        for (Runnable runnable : queued) {
            handler.post(runnable);
        }
    }

    public boolean isConnected() {
        // With the debug override on, this is true even when offline, so runWhenConnected then
        // runs work at once.
        return connected || DebugOverrides.testAlwaysOnline();
    }

    /**
     * Runs the runnable at once while connected; otherwise it is queued once and posted to the
     * handler when the device connects.
     */
    public void runWhenConnected(Runnable runnable) {
        synchronized (listeners) {
            // The check and the enqueue share update's lock, so a runnable cannot slip into the
            // queue right after a reconnect has flushed it.
            if (!isConnected()) {
                // A runnable already queued is not added again, so it runs once per reconnect.
                if (!pendingRunnables.contains(runnable)) {
                    pendingRunnables.add(runnable);
                }
                return;
            }
        }
        runnable.run();
    }

    public void forget(Runnable runnable) {
        synchronized (listeners) {
            pendingRunnables.remove(runnable);
        }
        handler.removeCallbacks(runnable);
    }

    public void addListener(ConnectivityListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ConnectivityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
