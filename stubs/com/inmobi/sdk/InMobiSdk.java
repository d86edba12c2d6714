/*
 * Stand-in for the InMobi SDK: InMobiSdk. init() completes on the main thread without an error and
 * keeps the GDPR consent object it is given.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    /** The thread the SDK was last initialized on. */
    public static volatile Thread initThread;


    public enum LogLevel { NONE, ERROR, DEBUG }

    private static volatile LogLevel logLevel = LogLevel.NONE;
    private static volatile JSONObject consent;

    public static String getVersion() {
        return "9.0.7";
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void init(Context context, final String id, JSONObject consentObject, final SdkInitializationListener listener) {
        initThread = Thread.currentThread();
        consent = consentObject;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(null);
            }
        });
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }
}
