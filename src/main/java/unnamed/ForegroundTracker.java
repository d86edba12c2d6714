/*
 * Tracks whether the app is in the foreground from onPause and onResume calls made by its owner.
 * Each event is passed to the registered listeners along with the current activity, and runnables
 * are queued while paused and run on the next resume. Listeners are notified from a copy taken
 * under the lock, so a listener may add or remove listeners during its callback.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;

public final class ForegroundTracker implements Lifecycle {
    private final ActivityProvider activityProvider;

    public ForegroundTracker(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();
    /**
     * Starts true, so runWhenForeground runs its runnable at once until the first onPause.
     */
    private volatile boolean foreground = true;
    private ArrayList<Runnable> pendingRunnables = new ArrayList<>();

    public void onPause() {
        foreground = false;
        ArrayList<LifecycleListener> cloned;
        synchronized (listeners) {
            cloned = new ArrayList<>(listeners);
        }
        Activity activity = activityProvider.getActivity();
        for (LifecycleListener listener : cloned) {
            listener.onPause(activity);
        }
    }

    public void onResume() {
        foreground = true;
        ArrayList<LifecycleListener> cloned;
        synchronized (listeners) {
            cloned = new ArrayList<>(listeners);
        }
        Activity activity = activityProvider.getActivity();
        for (LifecycleListener listener : cloned) {
            listener.onResume(activity);
        }
        if (!pendingRunnables.isEmpty()) {
            // A new list is swapped in before the runnables run, so a runnable that queues or
            // forgets entries does not change the list being iterated.
            ArrayList<Runnable> original = pendingRunnables;
            pendingRunnables = new ArrayList<>();
            for (Runnable r : original) {
                r.run();
            }
        }
    }

    public void runWhenForeground(Runnable runnable) {
        if (foreground) {
            runnable.run();
        } else {
            pendingRunnables.add(runnable);
        }
    }

    public void forget(Runnable runnable) {
        pendingRunnables.remove(runnable);
    }

    @Override
    public void addListener(LifecycleListener listener) {
        synchronized (listeners) {
            // Duplicates are ignored, so each listener receives each event once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(LifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean isInForeground() {
        return foreground;
    }
}
