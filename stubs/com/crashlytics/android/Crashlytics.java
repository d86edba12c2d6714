// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): crash reporting service; this
// keeps the reported exceptions in logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
