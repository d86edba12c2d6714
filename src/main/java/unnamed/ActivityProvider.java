/*
 * Gives access to the current activity, either weakly held or possibly null, and to the
 * application context.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public interface ActivityProvider {
    WeakReference<Activity> getWeakActivity();
    @Nullable Activity getActivity();
    Context getAppContext();
}
