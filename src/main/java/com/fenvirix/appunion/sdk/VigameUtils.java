/*
 * Static state shared by ad code and VigameApiActivity: the view to show full-screen, the activity
 * currently showing it and a map of draw-page listeners, plus a manifest meta-data reader.
 * setAdView must come before the activity starts, because the activity reads the view once in
 * onCreate.
 */
package com.fenvirix.appunion.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;

import java.util.HashMap;
import java.util.Map;

public class VigameUtils {

    /**
     * 抽奖页面用到的广告监听，key为注册广告的rootView的hashCode
     */
    public static Map<String, IconAd.AdListener> mAdListenerMap = new HashMap<>();

    private static View mAdView;
    private static Activity mAdActivity;

    /**
     * 保存VigameApiActivity要展示的view
     */
    public static void setAdView(View view) {
        mAdView = view;
    }

    public static View getAdView() {
        return mAdView;
    }

    /**
     * VigameApiActivity创建时保存自己，销毁时传null
     */
    public static void setAdActivity(Activity activity) {
        mAdActivity = activity;
    }

    /**
     * 关闭展示广告页面的VigameApiActivity
     */
    public static void closeAdActivity(Context context) {
        // The activity clears this itself in onDestroy, so non-null means one is still alive.
        if (mAdActivity != null) {
            mAdActivity.finish();
        }
        // Clearing the view makes a later launch without a new setAdView finish at once instead of
        // reshowing this one.
        mAdView = null;
    }

    /**
     * 读取AndroidManifest.xml中application下的meta-data，没有时返回null
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            // String.valueOf renders non-string values, e.g. an integer 123 becomes "123".
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
