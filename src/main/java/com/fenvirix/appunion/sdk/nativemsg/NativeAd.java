/*
 * Loads native ads for the host app: loadAd builds a request URL from the project id in manifest
 * meta-data and the package name, fetches it through HttpServer and parses the JSON reply into
 * NativeData objects. HttpServer posts its results to the main thread, so parsing, the
 * installed-package checks and the start of video downloads all run there. The nested interfaces
 * describe callbacks for loading, interaction, download and video playback.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenvirix.appunion.sdk.VigameUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 自渲染原生广告：从广告服务器取广告，生成NativeData交给调用者
 */
public class NativeAd {

    //广告服务器地址（占位地址），可用系统属性appunion.server.url替换
    private static final String SERVER_URL = "https://native.appunion.example";

    /**
     * Supplies meta-data, the package name, the package manager and the context of each
     * NativeData.
     */
    private Context mContext;

    public interface NativeAdLoadListener {
        void onAdLoaded(List<NativeData> adList);

        void onAdLoadFailed(String errorMsg);
    }

    public interface NativeAdInteractionListener {
        void onShow();

        void onClick();
    }

    public interface NativeAdDownloadListener {
        void onDownloadStart();

        void onDownloading(int progress);

        void onDownloadFinish();

        void onDownloadFailed(String errorMsg);
    }

    public interface NativeAdVideoListener {
        void onVideoLoaded();

        void onVideoLoadFailed(String errorMsg);

        void onVideoPlayStart();

        void onVideoPlayFinish();

        void onVideoPlayError(String errorMsg);
    }

    /**
     * 广告服务器地址，系统属性appunion.server.url优先
     */
    public static String getServerUrl() {
        // Read on every call, so setting the property before a later loadAd changes that request's
        // host.
        return System.getProperty("appunion.server.url", SERVER_URL);
    }

    public NativeAd(Context context) {
        mContext = context;
    }

    /**
     * 取广告，视频广告同时开始下载视频
     */
    public void loadAd(final NativeAdLoadListener listener) {
        // The first key wins; the second is consulted only when the first is absent.
        String prjId = VigameUtils.getMetaData(mContext, "com.vigame.sdk.prjid");
        if (prjId == null) {
            prjId = VigameUtils.getMetaData(mContext, "com.app.sdk.prjid");
        }
        // Query values are percent-encoded, e.g. project 12 and package a.b give
        // /native/ads?pid=12&pkg=a.b after the server URL.
        String url = Uri.parse(getServerUrl() + "/native/ads").buildUpon()
                .appendQueryParameter("pid", prjId)
                .appendQueryParameter("pkg", mContext.getPackageName())
                .build().toString();
        HttpServer.getInstance().report2Server(mContext, url, new HttpServer.RequestResultListener() {
            @Override
            public void onFail(String errorMsg) {
                listener.onAdLoadFailed(errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                List<NativeData> adList = new ArrayList<>();
                try {
                    // The reply must be an object with an ads array; malformed JSON, a missing ads
                    // key or any ad that parseAd rejects fails the whole load.
                    JSONArray ads = new JSONObject(data).getJSONArray("ads");
                    for (int i = 0; i < ads.length(); i++) {
                        adList.add(parseAd(ads.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    listener.onAdLoadFailed("Bad ad data: " + e.getMessage());
                    return;
                }
                // An empty array is reported as failure too, so onAdLoaded always receives at
                // least one ad.
                if (adList.isEmpty()) {
                    listener.onAdLoadFailed("No ad");
                    return;
                }
                listener.onAdLoaded(adList);
            }
        });
    }

    /**
     * id, showReportUrl, clickReportUrl, renderType and type are required and throw when missing;
     * every other field is optional.
     */
    private NativeData parseAd(JSONObject json) throws Exception {
        NativeData ad = new NativeData(mContext);
        ad.setAdId(json.getString("id"));
        ad.setAdShowReportUrl(json.getString("showReportUrl"));
        ad.setAdClickReportUrl(json.getString("clickReportUrl"));
        // Missing text fields become empty strings, while the URL and package fields below pass
        // null as the fallback so absence stays detectable.
        ad.setTittle(json.optString("title"));
        ad.setDesc(json.optString("desc"));
        ad.setIconUrl(json.optString("iconUrl"));
        ad.setButtonDesc(json.optString("buttonDesc"));
        ad.setRenderType(json.getString("renderType"));
        ad.setType(json.getInt("type"));
        List<String> imgList = new ArrayList<>();
        JSONArray imgs = json.optJSONArray("imgList");
        // A missing imgList gives an empty list, never null.
        for (int i = 0; imgs != null && i < imgs.length(); i++) {
            imgList.add(imgs.getString(i));
        }
        ad.setImgList(imgList);
        ad.setApkUrl(json.optString("apkUrl", null));
        ad.setOpenUrl(json.optString("openUrl", null));
        ad.setVideoUrl(json.optString("videoUrl", null));
        ad.setParam(json.optString("param", null));
        String pkgName = json.optString("pkgName", null);
        ad.setPkgName(pkgName);
        // No pkgName counts as not installed without asking the package manager.
        ad.setInstalled(pkgName != null && isInstalled(pkgName));
        String renderType = ad.getRenderType();
        // These four render types are videos; only they start downloading during parsing, before
        // the caller sees the ad.
        if (renderType.equals(NativeData.TypeRewardVideo) || renderType.equals(NativeData.TypePlaqueVideo)
                || renderType.equals(NativeData.TypeMiniVideo) || renderType.equals(NativeData.TypeVideoMsg)) {
            ad.downloadVideo();
        }
        return ad;
    }

    private boolean isInstalled(String pkgName) {
        try {
            // Flag 0 asks for basic info; only whether the lookup throws matters.
            mContext.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
