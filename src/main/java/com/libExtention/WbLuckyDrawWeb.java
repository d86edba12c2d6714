/*
 * Keeps one instance whose context is replaced on each getInstance call; openDrawWeb opens the
 * draw page through WebDrawManager with a listener that offers no ads and only logs each request
 * under one tag.
 */
package com.libExtention;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import unnamed.WebDrawManager;

/**
 * The lucky-draw page for game apps, whose ads run through the game's own ad layer
 * (com.vigame.ad.ADNative). That layer is not part of this program, so the page is opened with
 * a bridge that has no ad to offer and logs what the page asks for.
 */
public class WbLuckyDrawWeb {

    private static final String TAG = "WbLuckyDrawWeb";

    private static WbLuckyDrawWeb sInstance;

    private Context mContext;

    public static synchronized WbLuckyDrawWeb getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WbLuckyDrawWeb();
        }
        // Overwritten even when the instance exists, so openDrawWeb uses the context from the most
        // recent getInstance call.
        sInstance.mContext = context;
        return sInstance;
    }

    public void openDrawWeb() {
        WebDrawManager.getInstance(mContext).openWebDraw(null, new WebDrawManager.WebDrawListener() {
            @Override
            public boolean onIsAdReady(String placementName) {
                // Always false, so the page is told no placement has an ad ready.
                return false;
            }

            @Override
            public void onOpenAd(String placementName) {
                // Only logs at info level; no ad is opened, and closeAd likewise closes nothing.
                Log.i(TAG, "openAd " + placementName);
            }

            @Override
            public void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin) {
                Log.i(TAG, "openMsgAd " + placementName);
            }

            @Override
            public void closeAd(String placementName) {
                Log.i(TAG, "closeAd " + placementName);
            }

            @Override
            public void onDrawClose() {
                Log.i(TAG, "draw page closed");
            }

            @Override
            public void onEvent(String eventName, Map<String, String> params) {
                Log.i(TAG, "event " + eventName + " " + params);
            }
        });
    }
}
