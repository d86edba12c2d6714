/*
 * Stand-in for the InMobi SDK: InMobiSdk. init() completes on the main thread without an error. The
 * stand-in serves the same ads whatever the log level or consent, so it keeps neither.
 */
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    public enum LogLevel { DEBUG }

    public static String getVersion() {
        return "9.0.7";
    }

    public static void setLogLevel(LogLevel level) {
    }

    /**
     * Init always succeeds here, whatever the account id; the real SDK reports an error for an
     * invalid one.
     */
    public static void init(Context context, final String id, JSONObject consentObject, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(null);
            }
        });
    }

    public static void updateGDPRConsent(JSONObject consentObject) {
    }
}
