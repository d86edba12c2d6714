/* Stand-in for the Fyber Marketplace (Inneractive) SDK: the full-screen unit. show() reports the impression, plays its
 * video content to the end and dismisses the ad, on the main thread; the spot is then no longer
 * ready. */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private final List<InneractiveFullscreenVideoContentController> contents = new ArrayList<>();
    private InneractiveFullscreenAdEventsListener listener;

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        this.listener = listener;
    }

    public void addContentController(InneractiveFullscreenVideoContentController content) {
        contents.add(content);
    }

    /**
     * Ignores the activity and shows nothing, where the real unit opens a full-screen ad; no video
     * progress is reported, only completion.
     */
    public void show(Activity activity) {
        spot.ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdImpression(spot);
                for (InneractiveFullscreenVideoContentController content : contents) {
                    content.listener.onCompleted();
                }
                listener.onAdDismissed(spot);
            }
        });
    }
}
