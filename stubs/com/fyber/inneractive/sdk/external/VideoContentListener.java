/* Stand-in for the Fyber Marketplace (Inneractive) SDK: the playback events of a video. */
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalSeconds, int positionSeconds);

    void onCompleted();

    void onPlayerError();
}
