/*
 * Reports activity resume and pause to registered listeners and answers whether the app is in the
 * foreground.
 */
package unnamed;

import android.app.Activity;

public interface Lifecycle {
    interface LifecycleListener {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }


    public void addListener(LifecycleListener observer);

    public void removeListener(LifecycleListener observer);

    public boolean isInForeground();
}
