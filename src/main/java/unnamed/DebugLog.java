/*
 * Static helpers that log messages at debug level and throwables at error level with their stack
 * trace.
 */
package unnamed;

import android.util.Log;

/**
 * Writes the id suppliers' messages and errors to logcat under TAG.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
