/*
 * Only a namespace for AdListener, whose instances VigameUtils keeps in a shared map for the draw
 * page.
 */
package com.fenvirix.appunion.sdk.nativemsg.icon;

import java.util.Map;

public class IconAd {

    /**
     * 非游戏应用提供的广告监听，抽奖页面通过它查询、展示和关闭广告
     */
    public interface AdListener {

        boolean isAdReady();

        void openAd(String placementName);

        void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin);

        void closeAd(String placementName);

        void onDrawClose();

        void onEvent(String eventName, Map<String, String> params);
    }
}
