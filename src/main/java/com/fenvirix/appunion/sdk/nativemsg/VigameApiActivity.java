/*
 * Shows a view prepared elsewhere as its whole content and registers itself with VigameUtils so it
 * can be closed from outside.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.fenvirix.appunion.sdk.VigameUtils;

/**
 * 全屏展示VigameUtils.setAdView保存的view（广告的网页），VigameUtils.closeAdActivity关闭
 */
public class VigameApiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View adView = VigameUtils.getAdView();
        // Started without a view, it closes at once instead of showing an empty screen.
        if (adView == null) {
            finish();
            return;
        }
        ViewGroup parent = (ViewGroup) adView.getParent();
        // A view can have only one parent; setContentView would throw if it were still attached
        // elsewhere.
        if (parent != null) {
            parent.removeView(adView);
        }
        setContentView(adView);
        VigameUtils.setAdActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops closeAdActivity from finishing an activity already being
        // destroyed.
        VigameUtils.setAdActivity(null);
        super.onDestroy();
    }
}
