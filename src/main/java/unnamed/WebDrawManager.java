/*
 * Shows a full-screen lucky-draw page in a dialog and relays the page's requests to the app.
 * getInstance keeps one shared manager, while openWebDraw builds a fresh dialog, web view and
 * header buttons on every call. WebView calls the bridge's methods off the main thread, so each
 * method posts to a main-thread handler before it touches views or the listener; only isAdReady
 * answers synchronously. Every way of closing goes through the dialog's dismiss listener, which
 * destroys the web view and calls onDrawClose.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.selnoVio.wbdraw.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows the lucky-draw page full screen: a headline (back, title, close) over the page's web view.
 * The page talks to the app through the JavaScript object {@code WbDraw} (see {@link DrawBridge}),
 * which passes its calls to the WebDrawListener.
 */
public class WebDrawManager {

    private static WebDrawManager sInstance;

    private Context mContext;
    /**
     * Bound to the main looper so that bridge calls, which arrive on WebView's own thread, can be
     * moved to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface WebDrawListener {
        boolean onIsAdReady(String placementName);

        void onOpenAd(String placementName);

        void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin);

        void closeAd(String placementName);

        void onDrawClose();

        void onEvent(String eventName, Map<String, String> params);
    }

    private WebDrawManager() {
    }

    /** The page is shown over the given context (the latest caller's). */
    public static synchronized WebDrawManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WebDrawManager();
        }
        sInstance.mContext = context;
        return sInstance;
    }

    /**
     * Opens the draw page at url, or the ad server's draw page when url is null.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void openWebDraw(String url, final WebDrawListener listener) {
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.wb_web_draw_layout);
        final View headline = dialog.findViewById(R.id.ll_headline);
        final TextView title = dialog.findViewById(R.id.tv_tittle);
        // A new web view is made on each call and added to the layout's container at full size.
        final WebView webView = new WebView(mContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this web view instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // The header title follows the document title reported by the loaded page.
                title.setText(pageTitle);
            }
        });
        webView.addJavascriptInterface(new DrawBridge(dialog, headline, listener), "WbDraw");
        ((ViewGroup) dialog.findViewById(R.id.webViewContainer)).addView(webView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        dialog.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through the web view's history first and closes the dialog only when
                // no history is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Back, the close button and the page's close() all end here, so each dismissal
                // destroys the web view and tells the listener.
                webView.destroy();
                listener.onDrawClose();
            }
        });
        webView.loadUrl(url != null ? url : NativeAd.getServerUrl() + "/draw");
        dialog.show();
    }

    /** The draw page's JavaScript bridge; calls that touch the screen run on the main thread. */
    public class DrawBridge {
        private final Dialog mDialog;
        private final View mHeadline;
        private final WebDrawListener mListener;

        DrawBridge(Dialog dialog, View headline, WebDrawListener listener) {
            mDialog = dialog;
            mHeadline = headline;
            mListener = listener;
        }

        @JavascriptInterface
        public boolean isAdReady(String placementName) {
            // Runs on the bridge thread and returns straight to the page, so onIsAdReady is called
            // off the main thread.
            return mListener.onIsAdReady(placementName);
        }

        @JavascriptInterface
        public void openAd(final String placementName) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onOpenAd(placementName);
                }
            });
        }

        /** Shows a message ad below the headline: the margins are measured from its bottom. */
        @JavascriptInterface
        public void openMsgAd(final String placementName, final int direction, final int topMargin, final int leftMargin) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The headline height is read inside the posted runnable, on the main thread;
                    // the page's topMargin and leftMargin pass through unchanged.
                    mListener.openMsgAd(placementName, direction, mHeadline.getHeight(), topMargin, leftMargin);
                }
            });
        }

        @JavascriptInterface
        public void closeAd(final String placementName) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.closeAd(placementName);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialog.dismiss();
                }
            });
        }

        /** paramsJson: a JSON object of string values. */
        @JavascriptInterface
        public void onEvent(final String eventName, final String paramsJson) {
            // Values are read with getString; null or malformed JSON is logged, and the event is
            // still sent with whatever keys were read before the failure, possibly none.
            final Map<String, String> params = new HashMap<>();
            try {
                JSONObject json = new JSONObject(paramsJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            } catch (Exception e) {
                Log.w("WebDrawManager", "Bad event params: " + paramsJson);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The map is built on the bridge thread, and only the listener call runs on
                    // the main thread.
                    mListener.onEvent(eventName, params);
                }
            });
        }
    }
}
