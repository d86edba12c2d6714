/*
 * Hosts the Unity player and calls the vibration and music setup when it is created. When a share
 * activity returns, its result goes to the Unity object "events" through the OnShare message.
 */
package com.renvomex;

import android.content.Intent;
import android.os.Bundle;

import com.renvomex.music.Music;
import com.renvomex.vibration.Vibration;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/** Unity 主活动 */
public class Application extends UnityPlayerActivity {

    /** 请求 */
    public class Request {
        /** 无 */
        public static final int None = 0;
        /** 分享 */
        public static final int Share = 1;
        /** 购买 */
        public static final int Purchase = 2;
    }

    /** 创建操作 */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // 初始化
        Vibration.onCreate();
        Music.onCreate();
    }

    /** 活动结果 */
    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Only the Share request code is handled here; results for any other request code,
        // Purchase included, send nothing to Unity.
        switch (request) {
            case Request.Share: {
                switch (result) {
                    // A cancel result falls through to the same branch as OK, so both send
                    // "Succeed"; any other result code sends "Failed".
                    case RESULT_CANCELED:
                    case RESULT_OK: {
                        UnityPlayer.UnitySendMessage("events", "OnShare", "Succeed");
                    }
                    break;
                    default:
                    UnityPlayer.UnitySendMessage("events", "OnShare", "Failed");
                    break;
                }
            }
            break;
        }
    }
}
