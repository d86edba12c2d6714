/*
 * Stand-in for the InMobi SDK: an interstitial. load() answers on the main thread (no fill for a
 * placement id below zero); show() reports displayed, then dismissed, and the ad is used up.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class InMobiInterstitial {

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private volatile boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /** The stand-in serves every request alike, so the extras are not kept. */
    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InMobiAdRequestStatus status = InMobiAdRequestStatus.forPlacement(placementId);
                ready = status == null;
                if (ready)
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                else
                    listener.onAdLoadFailed(InMobiInterstitial.this, status);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        final boolean wasReady = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!wasReady) {
                    listener.onAdDisplayFailed(InMobiInterstitial.this);
                    return;
                }
                // Nothing is displayed, where the real interstitial opens a full-screen view;
                // dismissal follows at once.
                listener.onAdDisplayed(InMobiInterstitial.this);
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
