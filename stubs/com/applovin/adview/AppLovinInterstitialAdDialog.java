/* Stand-in for the AppLovin SDK: a full-screen dialog. showAndRender displays the ad, plays its
 * video to the end and hides it, reporting each step on the main thread. */
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener playbackListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    /** Nothing is clicked here, so the listener is never told. */
    public void setAdClickListener(AppLovinAdClickListener clickListener) {
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void showAndRender(AppLovinAd ad) {
        play(ad, displayListener, playbackListener);
    }

    /**
     * Both listeners must be set before a show, because a null one throws on the main thread here,
     * whereas the AppLovin SDK skips listeners that were not set.
     */
    static void play(final AppLovinAd ad, final AppLovinAdDisplayListener displayListener, final AppLovinAdVideoPlaybackListener playbackListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
                playbackListener.videoPlaybackBegan(ad);
                playbackListener.videoPlaybackEnded(ad, 100, true);
                displayListener.adHidden(ad);
            }
        });
    }
}
