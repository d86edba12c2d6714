/*
 * Static logcat wrapper that drops messages below a minimum level set by init, Info by default,
 * and sends the rest to debug, warning or error output.
 */
package unnamed;

import android.util.Log;

import by.pellevan.med.LogLevel;

public final class MedLogger {
    public static final String TAG = "SayMed";

    private static LogLevel minLevel = LogLevel.Info;

    public static void init(LogLevel level) {
        minLevel = level;
    }

    public static void log(LogLevel level, String message) {
        // compareTo on the enum follows LogLevel's declaration order, so levels declared before
        // minLevel are skipped.
        if (level.compareTo(minLevel) < 0) {
            return;
        }
        switch (level) {
            // Any level other than Warning, Error or Off, including Info, goes to Log.d.
            default:
                Log.d(TAG, message);
                break;
            case Warning:
                Log.w(TAG, message);
                break;
            case Error:
            case Off:
                Log.e(TAG, message);
                break;
        }
    }

    public static void log(LogLevel level, String message, Throwable throwable) {
        if (level.compareTo(minLevel) < 0) {
            return;
        }
        switch (level) {
            default:
                Log.d(TAG, message, throwable);
                break;
            case Warning:
                Log.w(TAG, message, throwable);
                break;
            case Error:
            case Off:
                Log.e(TAG, message, throwable);
                break;
        }
    }

}
