/* Stand-in for the Fyber Marketplace (Inneractive) SDK: the banner unit. bindView puts the spot's ad into a view group
 * and reports its impression on the main thread. */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class InneractiveAdViewUnitController extends InneractiveUnitController {
    private InneractiveAdViewEventsListener listener;

    public void setEventsListener(InneractiveAdViewEventsListener listener) {
        this.listener = listener;
    }

    /**
     * Adds an empty 320x50 dp frame and always reports an impression, where the real unit renders
     * the loaded ad.
     */
    public void bindView(ViewGroup parent) {
        // A 320x50 dp ad.
        float density = parent.getResources().getDisplayMetrics().density;
        parent.addView(new FrameLayout(parent.getContext()), Math.round(320 * density), Math.round(50 * density));
        spot.ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdImpression(spot);
            }
        });
    }
}
