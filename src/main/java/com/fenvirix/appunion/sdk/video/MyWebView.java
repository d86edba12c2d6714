/*
 * A WebView subclass that adds nothing beyond the context constructor.
 */
package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.webkit.WebView;

/**
 * 打开广告网页用的WebView
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }
}
