/*
 * Reads display metrics of the activity's default display. On Android 4.2 and later it uses the
 * real metrics, which give the full physical display size including areas used by system bars.
 * Earlier versions use the plain metrics of the app's area. Each getter builds a fresh
 * DisplayMetrics and queries the display again, so the values follow rotation at the time of the
 * call.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;

public final class DisplayUtils {
    public static float getDensity(@NonNull Activity activity) {
        return getMetrics(activity).density;
    }

    public static int getScreenWidthPixels(@NonNull Activity activity) {
        return getMetrics(activity).widthPixels;
    }

    public static int getScreenHeightPixels(@NonNull Activity activity) {
        return getMetrics(activity).heightPixels;
    }

    public static float getXDpi(@NonNull Activity activity) {
        return getMetrics(activity).xdpi;
    }

    public static float getYDpi(@NonNull Activity activity) {
        return getMetrics(activity).ydpi;
    }

    public static DisplayMetrics getMetrics(@NonNull Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Pick size based on real size if possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }

        return metrics;
    }
}
