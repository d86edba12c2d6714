/*
 * MediaView calls the first four methods; the last two report the video file download.
 */
package com.fenvirix.appunion.sdk.video;

/**
 * 视频下载和播放的状态监听
 */
public interface VideoViewListener {

    void onVideoPrepared();

    void onVideoStartPlay();

    void onVideoFinish();

    void onVideoError(String errorMsg);

    void onVideoDownloadFail();

    void onVideoDownloaded(String filePath);
}
