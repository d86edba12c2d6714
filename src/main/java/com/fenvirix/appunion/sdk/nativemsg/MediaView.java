/*
 * FrameLayout that plays a downloaded ad video in a VideoView it creates in prepare, reporting
 * each stage to a VideoViewListener. Playback begins when the video is prepared and the view is
 * attached, whichever comes last: onPrepared starts it if already attached, otherwise
 * onAttachedToWindow does. prepare must run before anything else, since both paths use the
 * VideoView and the listener it sets; destroy stops playback and removes the VideoView.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.fenvirix.appunion.sdk.video.VideoViewListener;

/**
 * 播放广告视频的view，视频准备好并且显示出来后开始播放
 */
public class MediaView extends FrameLayout {

    private VideoView mVideoView;
    private VideoViewListener mListener;
    /**
     * Set once preparation finishes, so a later attach knows the video can start.
     */
    private boolean isPrepared = false;

    public MediaView(Context context) {
        super(context);
    }

    /**
     * @param filePath   已下载的视频文件
     * @param renderType 信息流视频（非激励、插屏视频）静音播放
     */
    public void prepare(String filePath, VideoViewListener listener, final String renderType) {
        mListener = listener;
        mVideoView = new VideoView(getContext());
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                // Only reward and plaque videos keep sound; every other type, e.g. TypeMiniVideo,
                // is muted.
                if (!NativeData.TypeRewardVideo.equals(renderType) && !NativeData.TypePlaqueVideo.equals(renderType)) {
                    mp.setVolume(0f, 0f);
                }
                mListener.onVideoPrepared();
                if (isAttachedToWindow()) {
                    startVideo();
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mListener.onVideoFinish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mListener.onVideoError("what=" + what + ",extra=" + extra);
                // Returning true marks the error handled, so VideoView shows no error dialog and
                // does not call the completion listener.
                return true;
            }
        });
        mVideoView.setVideoPath(filePath);
    }

    public void startVideo() {
        mVideoView.start();
        mListener.onVideoStartPlay();
    }

    public void destroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // isPrepared implies prepare ran, so mVideoView is set; the isPlaying check avoids
        // restarting a running video.
        if (isPrepared && !mVideoView.isPlaying()) {
            startVideo();
        }
    }
}
