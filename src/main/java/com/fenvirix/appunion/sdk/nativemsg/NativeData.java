/*
 * Holds the content of one native ad and runs its life after loading: a show report, click
 * handling, video preparation and the landing action. A loader fills the fields through the
 * package-private setters. The host then calls registerView on the ad's container, which sends a
 * single show report once the container is attached and visible, wires download progress to the
 * download listener and routes taps to clickAd. clickAd sends a one-time click report and then
 * picks an action from type: an APK download or app launch, a web page, a mini program, a market
 * page, a deep link or a lucky-draw page. Video ads are fetched and prepared by downloadVideo, and
 * the outcome is stored so a listener set later still receives it.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.libCore.API.R;
import com.libExtention.WbLuckyDrawWeb;
import com.fenvirix.appunion.sdk.Md5Utils;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;
import com.fenvirix.appunion.sdk.video.MyWebView;
import com.fenvirix.appunion.sdk.video.VideoViewListener;
import com.fenvirix.appunion.sdk.video.fullscreenplaque.DownLoader;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import unnamed.WebDrawManager;

public class NativeData implements Serializable {

    /**
     * Log tag shared by every log call in this class.
     */
    private String TAG="VigameNativeAd";

    private Context mContext;

    /**
     * renderType values; only TypePlaqueVideo and TypeRewardVideo are compared in this class, and
     * they change video looping and where the web page is shown.
     */
    public static final String TypeRewardVideo = "video";
    public static final String TypePlaqueVideo = "plaqueVideo";
    public static final String TypeMiniVideo = "miniVideo";
    public static final String TypeVideoMsg = "videoMsg";
    public static final String TypeIMGMsg = "imageMsg";
    public static final String TypeBanner = "banner";

    private String adId;//用于处理点击事件时拼接上报数据的
    private String adClickReportUrl;//用于点击事件上报的地址
    private String adShowReportUrl;//用于展示事件上报的地址

    private String tittle;
    private String desc;
    private String iconUrl;
    private Bitmap logoBitmap;
    private String buttonDesc;
    /**
     * Must be non-null before a video finishes or a web page opens, since both paths call
     * renderType.equals.
     */
    private String renderType;
    /**
     * Selects the action in clickAd: 1 download or open the installed app, 2 web page, 3 mini
     * program, 4 market page, 5 launch package, 6 deep link, 7 lucky draw; any other value only
     * triggers the callback and the report.
     */
    private int type;

    /**
     * The first entry is hashed into the report source; when it is empty, videoUrl is hashed
     * instead.
     */
    private List<String> imgList;

    private MediaView mMediaView;
    private String apkUrl;
    private String openUrl;
    private String videoUrl;

    /**
     * These two hold the download outcome so that setVideoListener can replay it to a listener
     * registered late.
     */
    private boolean isVideoReady = false;
    private String videoDownloadErrorMsg = null;

    private String pkgName;
    private boolean isInstalled;
    private boolean isShowOnce = true;//每个数据只上报一次show事件
    /**
     * Counts taps while an APK download is running; it is reset to 0 when the download succeeds or
     * fails.
     */
    private int clickTime = 0;
    private boolean reportClicked = true;//控制上报点击事件
    private Activity mActivity;
    private ViewGroup mRootRegisterView;

    private String param;//小程序的appId，或deepLink打开失败时跳转用的第二个地址

    private NativeAd.NativeAdInteractionListener mAdInteractionListener;
    private NativeAd.NativeAdDownloadListener mDownloadListener;
    private NativeAd.NativeAdVideoListener mVideoListener;
    /**
     * Kept only so destroyAd can drop the reference; a new web view is built on every openWeb
     * call.
     */
    private WebView mWebView;


    public NativeData(Context context) {
        this.mContext = context;

    }

    /**
     * Records the activity, then does the same work as the public overload.
     */
    private  void registerView(Activity activity, ViewGroup rootView, NativeAd.NativeAdInteractionListener
                               interactionListener) {
        mActivity = activity;
        registerView(rootView, interactionListener);
    }

    /**
     * Should be called once per container. Each call adds another attach listener and replaces the
     * click listener and the interaction listener. mAdInteractionListener must be non-null when
     * the view attaches, because onShow is called without a null check.
     */
    public void registerView(final ViewGroup rootView, final NativeAd.NativeAdInteractionListener
            interactionListener) {
        mRootRegisterView = rootView;//保存该变量，当有多个view同时存在时，可以找到对应的回调
        mAdInteractionListener = interactionListener;

        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // isShowOnce makes the show callback and report happen only once per instance,
                // even if the view is detached and attached again.
                if (rootView.isShown() &&isShowOnce) {
                    mAdInteractionListener.onShow();
                    isShowOnce = false;
                    HttpServer.getInstance().report2Server(mContext, getShowReportParam(), new HttpServer.RequestResultListener() {
                        @Override
                        public void onFail(String errorMsg) {
                            Log.i(TAG,"report show failed,"+errorMsg);
                        }

                        @Override
                        public void onSuccess(String data) {
                            Log.i(TAG, "Report show success,data:" + data);
                        }
                    });
                }else{
                     Log.i(TAG,"rootView is not visible");
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        };
        rootView.addOnAttachStateChangeListener(attachListener);
        //已在窗口上的view不会再收到attach回调，直接按已显示处理
        if (rootView.isAttachedToWindow()) {
            attachListener.onViewAttachedToWindow(rootView);
        }

        // Registers a progress callback keyed by apkUrl, so progress from any download of that URL
        // reaches this ad. At 100 the button text changes and onDownloadFinish fires instead of
        // onDownloading.
        DownLoader.getInstance().setDownloadProgressListener(apkUrl, new DownLoader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (mDownloadListener != null) {
                    if (progress == 100) {
                        buttonDesc = "点击安装";
                        mDownloadListener.onDownloadFinish();
                    }else{
                        mDownloadListener.onDownloading(progress);
                    }
                }
            }
        });

        addClickEvent(rootView);

    }

    /**
     * 设置处理下载的监听器
     *
     * @param downloadListener
     */
    public void setDownLoadListener(NativeAd.NativeAdDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * 注册播放状态监听器
     *
     * @param videoListener
     */
    public void setVideoListener(NativeAd.NativeAdVideoListener videoListener) {
        // Replays earlier results: a listener set after preparation gets onVideoLoaded at once,
        // and one set after a failed download gets the stored error.
        mVideoListener = videoListener;
        if (isVideoReady) {
            mVideoListener.onVideoLoaded();
        }
        if(videoDownloadErrorMsg!=null){
            mVideoListener.onVideoLoadFailed(videoDownloadErrorMsg);
        }
    }

    /**
     * 非游戏应用在registerView之后设置抽奖页面用到的广告监听，按注册的rootView保存
     */
    public void setAdListener(IconAd.AdListener adListener) {
        // The key is the root view's hashCode as a string; openDraw reads the listener back with
        // the same key, so the same rootView must stay registered.
        VigameUtils.mAdListenerMap.put(String.valueOf(mRootRegisterView.hashCode()), adListener);
    }

    /**
     * 用户自己处理点击事件时调用该方法，触发广告点击
     */
    public void customClickAd(){
        // Runs the same path as a tap on the registered view, including the one-time click report.
        clickAd();
    }

    /**
     * Releases the media view and clears the content, video, download and web view fields. The
     * interaction listener, renderType, type and the report state are kept.
     */
    public void destroyAd() {
        if (mMediaView != null) {
            mMediaView.destroy();
            mMediaView = null;
        }
        tittle = null;
        desc = null;
        iconUrl = null;
        logoBitmap = null;
        buttonDesc = null;
        imgList = null;
        pkgName = null;
        videoUrl = null;

        mVideoListener = null;
        mMediaView = null;
        apkUrl = null;
        openUrl = null;
        mWebView = null;
        mDownloadListener = null;
    }

    /**
     * An empty URL fails at once through the listener and sets neither isVideoReady nor
     * videoDownloadErrorMsg, so a listener set later hears nothing.
     */
    void downloadVideo() {
        if (TextUtils.isEmpty(videoUrl)) {
            if (mVideoListener != null) {
                mVideoListener.onVideoLoadFailed("视频下载地址为空");
            }
            return;
        }
        // The MediaView is created before the download, so getMediaView returns a non-null view
        // while the file is still loading.
        mMediaView = new MediaView(mContext);
        // The downloaded file path is handed to MediaView.prepare along with renderType.
        // Preparation sets isVideoReady, and a download failure stores its message for later
        // replay.
        DownLoader.getInstance().downLod(mContext, videoUrl, 0, new DownLoader.DownListener() {
            @Override
            public void onDownloadSuccess(String savePath) {
                Log.i(TAG, "Video download finish");
                mMediaView.prepare(savePath, new VideoViewListener() {

                    @Override
                    public void onVideoPrepared() {
                        isVideoReady = true;
                        Log.i(TAG, "Video prepared");
                        if (mVideoListener != null) {
                            mVideoListener.onVideoLoaded();
                        }

                    }

                    @Override
                    public void onVideoStartPlay() {
                        if (mVideoListener != null) {
                            mVideoListener.onVideoPlayStart();
                        }
                    }

                    @Override
                    public void onVideoFinish() {
                        if(mVideoListener!=null) {
                            mVideoListener.onVideoPlayFinish();
                        }
                        // Videos of any other render type restart when they finish, so they play
                        // in a loop until destroyed.
                        if(!renderType.equals(TypePlaqueVideo)&&!renderType.equals(TypeRewardVideo)){//如果不是激励或插屏视频，播放结束后重新播放
                            mMediaView.startVideo();
                        }
                    }

                    @Override
                    public void onVideoError(String errorMsg) {
                        if(mVideoListener!=null){
                            mVideoListener.onVideoPlayError(errorMsg);
                        }
                        // This log runs for playback errors reported by the player, not for
                        // download failures, which arrive in onDownloadFail.
                        Log.i(TAG,"Video download failed,errorMsg:"+errorMsg);
                    }

                    @Override
                    public void onVideoDownloadFail() {

                    }

                    @Override
                    public void onVideoDownloaded(String filePath) {

                    }

                },renderType);
            }

            @Override
            public void onDownloadFail(String errorMsg) {
                videoDownloadErrorMsg = errorMsg;
                if(mVideoListener!=null){
                    mVideoListener.onVideoLoadFailed(errorMsg);
                }
            }

            @Override
            public void onDownloading(int progress) {
            }
        });
    }

    /**
     * Only the root view gets the listener; child views that consume taps themselves will not
     * reach clickAd.
     */
    private void addClickEvent(ViewGroup rootView) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAd();
            }
        });
    }

    /**
     * Order of steps: the interaction callback first, then the click report, then the type action.
     * Only the first click is reported, while the action runs on every click.
     */
    private void clickAd() {
        if (mAdInteractionListener != null) {
            mAdInteractionListener.onClick();
        }
        //上报点击
        if (reportClicked) {
            reportClicked = false;
            HttpServer.getInstance().report2Server(mContext, getClickReportParam(), new HttpServer.RequestResultListener() {
                @Override
                public void onFail(String errorMsg) {
                    Log.i(TAG,"Report click fail,errorMsg="+errorMsg);
                }

                @Override
                public void onSuccess(String data) {
                    Log.i(TAG, "Report click success,data:" + data);
                }
            });
        }
        switch (type) {
            case 1:
                // An installed app is opened by pkgName; otherwise the first tap starts a download
                // and later taps only show a toast until the download ends.
                if (isInstalled) {
                    openApp(pkgName);
                    return;
                }
                clickTime++;
                //开启下载
                if (clickTime == 1) {
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadStart();
                    }
                    // The second argument is 1 here and 0 for video in downloadVideo; its meaning
                    // lies inside DownLoader.
                    DownLoader.getInstance().downLod(mContext, apkUrl, 1, new DownLoader.DownListener() {
                        @Override
                        public void onDownloadSuccess(String savePath) {
                            clickTime = 0;
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloadFinish();
                            }
                        }

                        @Override
                        public void onDownloadFail(String errorMsg) {
                            clickTime = 0;
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloadFailed(errorMsg);
                            }
                        }

                        @Override
                        public void onDownloading(int progress) {
                            if (mDownloadListener != null) {
                                mDownloadListener.onDownloading(progress);
                            }
                        }
                    });
                } else {
                    Toast.makeText(mContext, "下载中", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                openWeb(openUrl);
                break;
            case 3:
                // param supplies the mini-program appId and openUrl its user name.
                openProgram(param, openUrl);
                break;
            case 4:
                // openUrl is used as the package id in the market URI; with no package restriction
                // the system picks the handler, and the boolean result is ignored.
                openMarket(openUrl, null);
                break;
            case 5:
                openApp(openUrl);
                break;
            case 6:
                openDeepLink();
                break;
            case 7:
                openDraw();
                break;
        }


    }

    /**
     * Class.forName throws if either class is absent from the build, and that exception switches
     * to WebDrawManager. All draw callbacks are then forwarded to the listener stored by
     * setAdListener.
     */
    private void openDraw() {
        try {
            Class.forName("com.vigame.ad.ADNative");
            Class.forName("com.libExtention.WbLuckyDrawWeb");
            WbLuckyDrawWeb.getInstance(mContext).openDrawWeb();
        }catch (Exception e){
            WebDrawManager.getInstance(mContext).openWebDraw(null, new WebDrawManager.WebDrawListener() {
                @Override
                public boolean onIsAdReady(String placementName) {
                    // A missing listener throws inside the callback, so setAdListener must run
                    // before any draw page opens.
                    IconAd.AdListener listener = VigameUtils.mAdListenerMap.get(String.valueOf(mRootRegisterView.hashCode()));
                    if (listener == null) {
                        throw new RuntimeException("非游戏应用展示icon广告之前必须调用setAdListener接口");
                    }
                    return listener.isAdReady();
                }

                @Override
                public void onOpenAd(String placementName) {
                    IconAd.AdListener listener = VigameUtils.mAdListenerMap.get(String.valueOf(mRootRegisterView.hashCode()));
                    if (listener == null) {
                        throw new RuntimeException("非游戏应用展示icon广告之前必须调用setAdListener接口");
                    }
                    listener.openAd(placementName);
                }

                @Override
                public void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin) {
                    IconAd.AdListener listener = VigameUtils.mAdListenerMap.get(String.valueOf(mRootRegisterView.hashCode()));
                    if (listener == null) {
                        throw new RuntimeException("非游戏应用展示icon广告之前必须调用setAdListener接口");
                    }
                    listener.openMsgAd(placementName,direction,titleHeight,topMargin,leftMargin);
                }

                @Override
                public void closeAd(String placementName) {
                    IconAd.AdListener listener = VigameUtils.mAdListenerMap.get(String.valueOf(mRootRegisterView.hashCode()));
                    if (listener == null) {
                        throw new RuntimeException("非游戏应用展示icon广告之前必须调用setAdListener接口");
                    }
                    listener.closeAd(placementName);
                }

                @Override
                public void onDrawClose() {
                    IconAd.AdListener listener = VigameUtils.mAdListenerMap.get(String.valueOf(mRootRegisterView.hashCode()));
                    if (listener == null) {
                        throw new RuntimeException("非游戏应用展示icon广告之前必须调用setAdListener接口");
                    }
                    listener.onDrawClose();
                }

                @Override
                public void onEvent(String eventName, Map<String, String> params) {
                    IconAd.AdListener listener = VigameUtils.mAdListenerMap.get(String.valueOf(mRootRegisterView.hashCode()));
                    if (listener == null) {
                        throw new RuntimeException("非游戏应用展示icon广告之前必须调用setAdListener接口");
                    }
                    listener.onEvent(eventName,params);
                }
            });
        }


    }

    /**
     * Builds a full-size container holding a new web view and a close button. Plaque and reward
     * videos get the container added to the registered root view on a white background; other
     * types pass it to VigameUtils.setAdView and start VigameApiActivity to show it.
     */
    private void openWeb(String url) {
        mWebView = getWebView();
        mWebView.loadUrl(url);
        final FrameLayout rootView = new FrameLayout(mContext);

        if (mWebView != null) {
            // A view can have only one parent, so the web view is detached from any previous
            // parent before it is added.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            rootView.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(R.drawable.vigame_video_close);
        // The button is 28dp square, 20dp from the top and 10dp from the right; at density 3.0
        // that is 84px square with margins of 60px and 30px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dip2px(28), dip2px(28));
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        layoutParams.topMargin = dip2px(20);
        layoutParams.rightMargin = dip2px(10);
        rootView.addView(imageView, layoutParams);
        if(renderType.equals(TypePlaqueVideo)||renderType.equals(TypeRewardVideo)) {
            mRootRegisterView.setBackgroundColor(Color.WHITE);
            mRootRegisterView.addView(rootView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }else {
            VigameUtils.setAdView(rootView);
            Intent intent = new Intent(mContext, VigameApiActivity.class);
            mContext.startActivity(intent);
        }



        // Closing removes the container from whatever parent holds it; for non-video render types
        // the hosting activity is also closed through VigameUtils.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
                if(!renderType.equals(TypePlaqueVideo)&&!renderType.equals(TypeRewardVideo)) {
                    VigameUtils.closeAdActivity(mContext);
                }

            }
        });

    }

    /**
     * Does nothing for a null name or this app's own package, and only logs when the package has
     * no launch intent. NEW_TASK is needed because mContext may not be an activity.
     */
    private void openApp(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        if (pkgName != null && !pkgName.equals(mContext.getPackageName())) {
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Log.i(TAG, "App is not installed");
            }
        }
    }

    /**
     * Both IDs must be non-empty. The class lookup checks that the SDK is present before any of
     * its classes are touched, and the request opens the release build of the mini program.
     */
    void openProgram(String appId, String userName) {
        if (TextUtils.isEmpty(appId)) {
            Log.i(TAG, "小程序的appId为空");
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            Log.i(TAG, "小程序的原始Id为空");
            return;
        }
        try {
            Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
        } catch (Exception e) {
            Log.i(TAG, "无法打开小程序，没有携带微信启动小程序的代码");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 打开正式版
        api.sendReq(req);
    }

    /**
     * Returns false when no activity can handle the market URI; startActivity throws in that case
     * and the exception is caught here.
     */
    private boolean openMarket(String url, String packageName) {

        Uri uri = Uri.parse("market://details?id=" + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        try {
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initWebReward() {

    }

    /**
     * If no app handles openUrl, or it cannot be parsed, the exception leads to param being opened
     * as a web page.
     */
    private void openDeepLink() {
        try {
            Log.i(TAG, "deepLink:" + openUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(openUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openWeb(param);//如果打开失败，则跳H5
        }
    }

    /**
     * The project id comes from the manifest meta-data com.vigame.sdk.prjid, or com.app.sdk.prjid
     * when that is empty. A null or empty imgList throws inside the try, so an empty string is
     * returned.
     */
    private String getClickReportParam() {
        String appId = VigameUtils.getMetaData(mContext, "com.vigame.sdk.prjid");
        if (TextUtils.isEmpty(appId)) {
            appId = VigameUtils.getMetaData(mContext, "com.app.sdk.prjid");
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Example result: adClickReportUrl?id=<adId>&pid=<prjid>&t=<current
            // millis>&source=<MD5 of first image or videoUrl>. The values are appended without URL
            // encoding.
            sb.append(adClickReportUrl).append("?id=").append(adId).append("&pid=").append(appId).append("&t=").append(System.currentTimeMillis())
                    .append("&source=").append(Md5Utils.encode(TextUtils.isEmpty(imgList.get(0)) ? videoUrl : imgList.get(0)));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the same query as getClickReportParam against adShowReportUrl; registerView sends it
     * once on first display.
     */
    private String getShowReportParam() {
        String appId = VigameUtils.getMetaData(mContext, "com.vigame.sdk.prjid");
        if (TextUtils.isEmpty(appId)) {
            appId = VigameUtils.getMetaData(mContext, "com.app.sdk.prjid");
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(adShowReportUrl).append("?id=").append(adId).append("&pid=").append(appId).append("&t=").append(System.currentTimeMillis())
                    .append("&source=").append(Md5Utils.encode(TextUtils.isEmpty(imgList.get(0)) ? videoUrl : imgList.get(0)));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("SetJavaScriptEnabled")
    private MyWebView getWebView() {
        MyWebView webView = new MyWebView(mContext);
        WebSettings settings = webView.getSettings();
        webView.setVerticalScrollBarEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setAllowFileAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setAllowContentAccess(false);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportMultipleWindows(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so pages with certificate problems stay blank.
                handler.cancel();
            }

            // http and https URLs stay in the web view; other schemes are sent to the system as
            // ACTION_VIEW, and if nothing handles them the default handling applies.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading url:" + url);
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                if (url.startsWith("http")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                try {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }


        });
        return webView;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives 28.0 →
     * 28, and 28dp at density 1.5 gives 42.5 → 42.
     */
    private int dip2px(int value) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }


    /* ---------------------------------Getter And Setter-------------------------------------------- */
    String getAdId() {
        return adId;
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    String getAdClickReportUrl() {
        return adClickReportUrl;
    }

    void setAdClickReportUrl(String adClickReportUrl) {
        this.adClickReportUrl = adClickReportUrl;
    }

    String getAdShowReportUrl() {
        return adShowReportUrl;
    }

    void setAdShowReportUrl(String adShowReportUrl) {
        this.adShowReportUrl = adShowReportUrl;
    }

    public String getTittle() {
        return tittle;
    }

    void setTittle(String tittle) {
        this.tittle = tittle;
    }

    public String getDesc() {
        return desc;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Bitmap getLogo() {
        return logoBitmap;
    }

    void setLogo(Bitmap logoBitmap) {
        this.logoBitmap = logoBitmap;
    }

    public String getRenderType() {
        return renderType;
    }

    void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    int getType() {
        return type;
    }

    void setType(int type) {
        // Assigning type 7 also calls initWebReward before the value is stored.
        if (type == 7) {
            initWebReward();
        }
        this.type = type;
    }

    public String getButtonDesc() {
        return buttonDesc;
    }

    void setButtonDesc(String buttonDesc) {
        this.buttonDesc = buttonDesc;
    }

    public List<String> getImgList() {
        return imgList;
    }

    void setImgList(List<String> imgList) {
        this.imgList = imgList;
    }

    /**
     * Non-null only after downloadVideo or setMediaView, and null again after destroyAd.
     */
    public MediaView getMediaView() {
        return mMediaView;
    }

    void setMediaView(MediaView mediaView) {
        mMediaView = mediaView;
    }

    String getApkUrl() {
        return apkUrl;
    }

    void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    String getOpenUrl() {
        return openUrl;
    }

    void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    String getVideoUrl() {
        return videoUrl;
    }

    void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    NativeAd.NativeAdVideoListener getVideoListener() {
        return mVideoListener;
    }

    String getPkgName() {
        return pkgName;
    }

    void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Read by clickAd for type 1 to choose between launching pkgName and downloading apkUrl.
     */
    boolean isInstalled() {
        return isInstalled;
    }

    void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    /**
     * Used as the mini-program appId for type 3 and as the fallback web address when a type 6 deep
     * link fails.
     */
    void setParam(String param) {
        this.param = param;
    }
}
