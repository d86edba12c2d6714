package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.MediaView;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;

import com.android.vending.billing.PlayStoreBillingService;
import com.renvomex.Application;
import com.renvomex.purchases.Purchases;
import com.renvomex.vibration.Vibration;
import com.vendor.ids.ouid.OuidService;
import com.vendor.ids.second.SecondIdService;
import com.vendor.ids.third.ThirdIdService;
import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;
import com.velbeno.kuaishou.addfp.ids.ouid.OuidIdSupplier;
import com.velbeno.kuaishou.addfp.ids.second.SecondIdSupplier;
import com.velbeno.kuaishou.addfp.ids.third.ThirdIdSupplier;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.NativeAdServer;

import unnamed.IdCallback;

/**
 * The runnable example: it does the host's part (Android launches the game's activity) and then
 * calls what the game's scripts call, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    static void printUnityMessages() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            print("Unity received: " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void game() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        print("activity started: " + activity.getClass().getName() + ", currentActivity set: " + (UnityPlayer.currentActivity == activity));

        activity.onActivityResult(Application.Request.Share, Activity.RESULT_OK, null);
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_FIRST_USER, null);
        printUnityMessages();

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        print("vibration available: " + Vibration.isAvailable());
        Vibration.vibrate(3);
        print("vibrate(3) -> vibrator on for " + shadowOf(vibrator).getMilliseconds() + " ms");
    }

    @Test
    public void purchases() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        // The host's part: the Play Store serves the billing bind (here its unpaid stand-in).
        Intent bind = new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), new PlayStoreBillingService());

        Purchases.Initialize();
        shadowOf(Looper.getMainLooper()).idle();
        print("Initialize -> bound service: " + Purchases.service.getClass().getSimpleName());

        Purchases.Purchase("coins");
        print("Purchase(coins) -> purchase flow started: " + (shadowOf(activity).getLastIntentSenderRequest() != null) + " (the store gave no buy intent)");

        Purchases.Restore();
        Purchases.validateProducts(new String[] {"coins", "gems"});
        printUnityMessages();
    }

    @Test
    public void idSuppliers() {
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        IdCallback callback = new IdCallback() {
            @Override
            public void onResult(boolean supported, IdSupplier supplier) {
                print(supplier.getClass().getSimpleName() + " -> onResult(supported: " + supported + "), getId: \"" + supplier.getId() + "\"");
            }
        };
        IdSupplier[] suppliers = {new OuidIdSupplier(activity, callback), new SecondIdSupplier(activity, callback), new ThirdIdSupplier(activity, callback)};
        ComponentName[] services = {new ComponentName("com.vendor.ids.ouid", OuidService.class.getName()),
                new ComponentName("com.vendor.ids.second", SecondIdService.class.getName()),
                new ComponentName("com.vendor.ids.third", ThirdIdService.class.getName())};
        IBinder[] binders = {new OuidService(), new SecondIdService(), new ThirdIdService()};
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());

        print("with the vendors' id services on the device:");
        for (int i = 0; i < suppliers.length; i++) {
            // The host's part: the device serves the bind with its vendor's id service.
            device.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(services[i]), services[i], binders[i]);
            suppliers[i].init(callback);
            shadowOf(Looper.getMainLooper()).idle();
            suppliers[i].release();
            print(suppliers[i].getClass().getSimpleName() + " released, supported now: " + suppliers[i].isSupported());
        }

        print("without them (the device refuses each bind):");
        for (int i = 0; i < suppliers.length; i++) {
            device.declareComponentUnbindable(services[i]);
            suppliers[i].init(callback);
            shadowOf(Looper.getMainLooper()).idle();
            suppliers[i].release();
        }
    }

    /** Idles the main looper until the condition holds (at most 5 s): replies arrive from OkHttp's threads. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a click led to: a started activity (and the web page it shows), WeChat, the SDK's log. */
    static void printClickOutcome(NativeAdServer server) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            print("  started " + (started.getComponent() != null ? started.getComponent().flattenToShortString() : started.getAction() + " " + started.getDataString()));
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("VigameApiActivity")) {
                WebView page = (WebView) ((ViewGroup) VigameUtils.getAdView()).getChildAt(0);
                print("  web page: " + shadowOf(page).getLastLoadedUrl().replace(server.url(), "<server>"));
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("MicroMsg.SDK")) {
                print("  WeChat SDK: " + item.msg);
            } else if (item.tag.equals("VigameNativeAd")) {
                print("  SDK log: " + item.msg);
            }
        }
        ShadowLog.clear();
    }

    @Test
    public void nativeAds() throws Exception {
        final NativeAdServer server = NativeAdServer.start();
        System.setProperty("appunion.server.url", server.url());
        try {
            final Application activity = Robolectric.buildActivity(Application.class).setup().get();
            final List<NativeData> ads = new ArrayList<>();
            new NativeAd(activity).loadAd(new NativeAd.NativeAdLoadListener() {
                @Override
                public void onAdLoaded(List<NativeData> adList) {
                    ads.addAll(adList);
                }

                @Override
                public void onAdLoadFailed(String errorMsg) {
                    print("load failed: " + errorMsg);
                }
            });
            waitFor(() -> !ads.isEmpty());
            print("loaded " + ads.size() + " native ads from the stand-in server");

            ShadowLog.clear();
            for (final NativeData ad : ads) {
                final String name = "ad '" + ad.getTittle() + "' (" + ad.getRenderType() + ")";
                print(name + ": " + ad.getDesc() + ", button '" + ad.getButtonDesc() + "'");
                FrameLayout root = new FrameLayout(activity);
                ad.setDownLoadListener(new NativeAd.NativeAdDownloadListener() {
                    @Override
                    public void onDownloadStart() {
                        print("  " + name + " download start");
                    }

                    @Override
                    public void onDownloading(int progress) {
                        print("  " + name + " downloading " + progress + "%");
                    }

                    @Override
                    public void onDownloadFinish() {
                        print("  " + name + " download finish, button now '" + ad.getButtonDesc() + "'");
                    }

                    @Override
                    public void onDownloadFailed(String errorMsg) {
                        print("  " + name + " download failed: " + errorMsg);
                    }
                });
                VigameUtils.mAdListenerMap.put(String.valueOf(root.hashCode()), new IconAd.AdListener() {
                    @Override
                    public boolean isAdReady() {
                        print("  draw page asks: ad ready? yes");
                        return true;
                    }

                    @Override
                    public void openAd(String placementName) {
                        print("  draw page opens ad " + placementName);
                    }

                    @Override
                    public void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin) {
                        print("  draw page opens message ad " + placementName + " below a " + titleHeight + " px headline");
                    }

                    @Override
                    public void closeAd(String placementName) {
                        print("  draw page closes ad " + placementName);
                    }

                    @Override
                    public void onDrawClose() {
                        print("  draw page closed");
                    }

                    @Override
                    public void onEvent(String eventName, Map<String, String> params) {
                        print("  draw page event " + eventName + " " + params);
                    }
                });
                ad.registerView(root, new NativeAd.NativeAdInteractionListener() {
                    @Override
                    public void onShow() {
                        print("  " + name + " shown");
                    }

                    @Override
                    public void onClick() {
                        print("  " + name + " clicked");
                    }
                });
                final MediaView mediaView = ad.getMediaView();
                if (mediaView != null) {
                    waitFor(() -> mediaView.getChildCount() > 0);
                    ad.setVideoListener(new NativeAd.NativeAdVideoListener() {
                        @Override
                        public void onVideoLoaded() {
                            print("  " + name + " video loaded");
                        }

                        @Override
                        public void onVideoLoadFailed(String errorMsg) {
                            print("  " + name + " video load failed: " + errorMsg);
                        }

                        @Override
                        public void onVideoPlayStart() {
                            print("  " + name + " video plays");
                        }

                        @Override
                        public void onVideoPlayFinish() {
                            print("  " + name + " video finished");
                        }

                        @Override
                        public void onVideoPlayError(String errorMsg) {
                            print("  " + name + " video error: " + errorMsg);
                        }
                    });
                    root.addView(mediaView);
                    ShadowVideoView video = shadowOf((VideoView) mediaView.getChildAt(0));
                    print("  video file: " + video.getVideoPath().replace(activity.getCacheDir().getPath(), "<cache>")
                            + ", " + new File(video.getVideoPath()).length() + " bytes");
                    // Robolectric's media player plays nothing: the host reports prepared and completed
                    video.getOnPreparedListener().onPrepared(new MediaPlayer());
                    activity.addContentView(root, new FrameLayout.LayoutParams(300, 200));
                    video.getOnCompletionListener().onCompletion(null);
                } else {
                    activity.addContentView(root, new FrameLayout.LayoutParams(300, 200));
                }
                root.performClick();
                printClickOutcome(server);
                Dialog draw = ShadowDialog.getLatestDialog();
                if (draw != null && draw.isShowing()) {
                    WebView page = (WebView) ((ViewGroup) draw.findViewById(com.selnoVio.wbdraw.R.id.webViewContainer)).getChildAt(0);
                    print("  draw page: " + shadowOf(page).getLastLoadedUrl().replace(server.url(), "<server>"));
                    // the page's Spin button, then its Close button (its script calls the WbDraw bridge)
                    Object bridge = shadowOf(page).getJavascriptInterface("WbDraw");
                    bridge.getClass().getMethod("onEvent", String.class, String.class).invoke(bridge, "draw_spin", "{\"page\":\"draw\"}");
                    if ((Boolean) bridge.getClass().getMethod("isAdReady", String.class).invoke(bridge, "draw_reward")) {
                        bridge.getClass().getMethod("openAd", String.class).invoke(bridge, "draw_reward");
                    }
                    bridge.getClass().getMethod("openMsgAd", String.class, int.class, int.class, int.class).invoke(bridge, "draw_msg", 0, 20, 0);
                    bridge.getClass().getMethod("close").invoke(bridge);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (ad.getButtonDesc().equals("Download")) {
                    root.performClick();
                    print("  clicked again while downloading: toast '" + ShadowToast.getTextOfLatestToast() + "'");
                    printClickOutcome(server);
                    waitFor(() -> "点击安装".equals(ad.getButtonDesc()));
                }
            }
            waitFor(() -> server.requests("/report/click").size() == ads.size());
            for (String request : server.requests()) {
                print("server received " + request);
            }
            File apk = new File(activity.getFilesDir(), "vigame_apk/app-release.apk");
            print("APK saved: " + apk.getPath().replace(activity.getFilesDir().getPath(), "<files>") + ", " + apk.length() + " bytes");
        } finally {
            System.clearProperty("appunion.server.url");
            server.stop();
        }
    }
}
