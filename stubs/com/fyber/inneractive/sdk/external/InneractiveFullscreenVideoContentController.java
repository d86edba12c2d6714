/* Stand-in for the Fyber Marketplace (Inneractive) SDK: the video content of a full-screen unit. */
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    VideoContentListener listener;

    public void setEventsListener(VideoContentListener listener) {
        this.listener = listener;
    }
}
