/*
 * Process-wide singleton that downloads a URL to a file named from the URL's MD5 and its last path
 * segment, under a cache or files subdirectory chosen by kind. Each download streams into its own
 * temporary file while reporting whole-percent progress, then renames that file onto the target.
 * Every callback is posted to the main thread: progress goes to the call's DownListener and to any
 * ProgressListener registered for the same URL, and the call ends with onDownloadSuccess carrying
 * the absolute path or onDownloadFail with a message.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenvirix.appunion.sdk.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载视频和apk，视频存到cache目录，apk存到files目录；回调都在主线程
 */
public class DownLoader {

    private static DownLoader sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    //按下载地址保存的进度监听
    private final Map<String, ProgressListener> mProgressListeners = Collections.synchronizedMap(new HashMap<String, ProgressListener>());

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public interface DownListener {
        void onDownloadSuccess(String savePath);

        void onDownloadFail(String errorMsg);

        void onDownloading(int progress);
    }

    public static synchronized DownLoader getInstance() {
        if (sInstance == null) {
            sInstance = new DownLoader();
        }
        return sInstance;
    }

    /**
     * 监听某个地址的下载进度，下载完成时进度为100
     */
    public void setDownloadProgressListener(String url, ProgressListener listener) {
        // A later call for the same URL replaces the earlier listener; nothing in this class
        // removes entries.
        mProgressListeners.put(url, listener);
    }

    /**
     * @param kind 0：视频，1：apk
     */
    public void downLod(Context context, final String url, int kind, final DownListener listener) {
        // kind 0 goes to the cache directory, which the system may clear; any other value, not
        // only 1, goes to the files directory.
        File dir = kind == 0 ? new File(context.getCacheDir(), "vigame_video") : new File(context.getFilesDir(), "vigame_apk");
        final Request request;
        final File file;
        try {
            // Both steps can throw, the builder on a malformed URL and encode by its signature;
            // either becomes onDownloadFail.
            request = new Request.Builder().url(url).build();
            //文件名带上地址的md5，不同地址不会共用一个文件
            file = new File(dir, Md5Utils.encode(url) + "_" + Uri.parse(url).getLastPathSegment());
        } catch (Exception e) {
            fail(listener, "Bad download url: " + url);
            return;
        }
        // A missing directory later shows up as an IOException from FileOutputStream, reported
        // through onDownloadFail.
        dir.mkdirs();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                //每次下载写自己的临时文件，同一地址同时下载时各自完整地替换目标文件
                File tmp = new File(file.getPath() + "." + UUID.randomUUID() + ".tmp");
                // try-with-resources closes the body on every exit, including the early return for
                // a bad status.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        fail(listener, "HTTP " + response.code());
                        return;
                    }
                    // contentLength is -1 when unknown; progress then reports 0 once and nothing
                    // more until the final 100.
                    long total = body.contentLength();
                    long done = 0;
                    int lastProgress = -1;
                    byte[] buffer = new byte[2048];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Whole percent of bytes so far, e.g. 1,536 of 4,096 bytes gives
                            // 153,600 / 4,096 = 37; done is a long, so the multiplication cannot
                            // overflow an int.
                            int progress = total > 0 ? (int) (done * 100 / total) : 0;
                            // Reports only on change and holds back 100, which is sent once, after
                            // the rename succeeds.
                            if (progress != lastProgress && progress < 100) {
                                lastProgress = progress;
                                progress(url, listener, progress);
                            }
                        }
                    }
                    // A failed rename throws, so the catch below deletes the temporary file and
                    // reports the message.
                    if (!tmp.renameTo(file)) {
                        throw new IOException("Cannot save " + file);
                    }
                    // Null listener: the DownListener gets no onDownloading(100), only the URL's
                    // ProgressListener does; the main looper runs posts in order, so it sees 100
                    // before success.
                    progress(url, null, 100);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSuccess(file.getAbsolutePath());
                        }
                    });
                } catch (IOException e) {
                    tmp.delete();
                    fail(listener, e.getMessage());
                }
            }
        });
    }

    private void progress(final String url, final DownListener listener, final int progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloading(progress);
                }
                // Looked up when the runnable runs, so a listener registered after the download
                // began still gets later progress.
                ProgressListener progressListener = mProgressListeners.get(url);
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
        });
    }

    private void fail(final DownListener listener, final String errorMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFail(errorMsg);
            }
        });
    }
}
