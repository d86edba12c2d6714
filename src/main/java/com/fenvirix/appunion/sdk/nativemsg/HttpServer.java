/*
 * Process-wide singleton that sends GET requests through one shared OkHttp client and returns the
 * outcome to a RequestResultListener. Every listener call is posted to a main-looper Handler, so
 * listeners run on the UI thread and may touch views; report2Server itself returns before the
 * request completes.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 和广告服务器通信：取广告、上报展示和点击；回调都在主线程
 */
public class HttpServer {

    private static HttpServer sInstance;

    /**
     * One client for all requests, so they share its connection pool and dispatcher threads.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface RequestResultListener {
        void onFail(String errorMsg);

        void onSuccess(String data);
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still get a single instance.
     */
    public static synchronized HttpServer getInstance() {
        if (sInstance == null) {
            sInstance = new HttpServer();
        }
        return sInstance;
    }

    /**
     * GET请求url，返回服务器的应答内容
     */
    public void report2Server(Context context, String url, final RequestResultListener listener) {
        Request request;
        try {
            // url() throws IllegalArgumentException for a malformed or non-HTTP URL; that becomes
            // onFail rather than an exception to the caller.
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            fail(listener, "Bad url: " + url);
            return;
        }
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any non-2xx status is a failure, e.g. a 404 reaches onFail as "HTTP 404".
                    if (!response.isSuccessful()) {
                        fail(listener, "HTTP " + response.code());
                        return;
                    }
                    // Read fully on the background thread before finally closes the response; only
                    // the string crosses to the main thread.
                    final String data = response.body().string();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(data);
                        }
                    });
                } finally {
                    // Runs on every path, including the status failure, so the connection is
                    // released.
                    response.close();
                }
            }
        });
    }

    private void fail(final RequestResultListener listener, final String errorMsg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFail(errorMsg);
            }
        });
    }
}
