/*
 * Exercises the native-ad loader and NativeData under Robolectric against a NativeAdServer, whose
 * address reaches the SDK through the appunion.server.url property. Most tests load the server's
 * ads through NativeAd.loadAd, keyed by ad id, then register a view with Events as the listener
 * and show or click it. They check the report requests the server logged, the intents the
 * application started, the WebView or dialog shown, or the files written under the app's
 * directories. waitFor idles the main looper between polls, so callbacks posted from the SDK's
 * background work are delivered to Events. The numbered comments in clickActsByType match the ads'
 * trailing digits, one click type each.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.fenvirix.appunion.sdk.Md5Utils;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;
import com.selnoVio.wbdraw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.NativeAdServer;

@RunWith(RobolectricTestRunner.class)
public class NativeDataTest {

    private NativeAdServer server;
    private Activity activity;
    /**
     * Events is itself the list of recorded calls, so tests compare it directly with expected
     * lists.
     */
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        server = NativeAdServer.start();
        System.setProperty("appunion.server.url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("appunion.server.url");
        server.stop();
    }

    /** Every listener call, in order. */
    static class Events extends ArrayList<String> implements NativeAd.NativeAdInteractionListener,
            NativeAd.NativeAdDownloadListener, NativeAd.NativeAdVideoListener, IconAd.AdListener {
        public void onShow() { add("onShow"); }
        public void onClick() { add("onClick"); }
        public void onDownloadStart() { add("onDownloadStart"); }
        public void onDownloading(int progress) { add("onDownloading"); }
        public void onDownloadFinish() { add("onDownloadFinish"); }
        public void onDownloadFailed(String errorMsg) { add("onDownloadFailed " + errorMsg); }
        public void onVideoLoaded() { add("onVideoLoaded"); }
        public void onVideoLoadFailed(String errorMsg) { add("onVideoLoadFailed " + errorMsg); }
        public void onVideoPlayStart() { add("onVideoPlayStart"); }
        public void onVideoPlayFinish() { add("onVideoPlayFinish"); }
        public void onVideoPlayError(String errorMsg) { add("onVideoPlayError " + errorMsg); }
        /**
         * Always answers ready, and records that the question was asked.
         */
        public boolean isAdReady() { add("isAdReady"); return true; }
        public void openAd(String placementName) { add("openAd " + placementName); }
        public void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin) {
            // The call is recorded as its arguments in order, so the draw test can check where the
            // SDK inserted the title height.
            add("openMsgAd " + placementName + " " + direction + " " + titleHeight + " " + topMargin + " " + leftMargin);
        }
        public void closeAd(String placementName) { add("closeAd " + placementName); }
        public void onDrawClose() { add("onDrawClose"); }
        /**
         * The params map is written with its toString, so the JSON string "{"page":"draw"}"
         * becomes {page=draw}.
         */
        public void onEvent(String eventName, Map<String, String> params) { add("onEvent " + eventName + " " + params); }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A five-second wall-clock limit.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idles before each check so callbacks the SDK posted to the main thread run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Loads the stand-in's ads through the loader, by id. */
    private Map<String, NativeData> load() throws Exception {
        final Map<String, NativeData> ads = new HashMap<>();
        new NativeAd(activity).loadAd(new NativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<NativeData> adList) {
                for (NativeData ad : adList) {
                    // Ads are keyed by id; if two ads had the same id, the later one would replace
                    // the earlier.
                    ads.put(ad.getAdId(), ad);
                }
            }

            public void onAdLoadFailed(String errorMsg) {
                fail(errorMsg);
            }
        });
        // Returns once the first onAdLoaded has filled the map.
        waitFor(() -> !ads.isEmpty());
        return ads;
    }

    private FrameLayout register(NativeData ad) {
        FrameLayout root = new FrameLayout(activity);
        // Events is registered as the interaction listener, so shows and clicks on this view are
        // recorded.
        ad.registerView(root, events);
        return root;
    }

    private Intent nextStarted() {
        // Each call takes the oldest started intent that hasn't been read yet, so reading right
        // after a click gives that click's intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showAndClickAreReportedOnce() throws Exception {
        NativeData ad = load().get("n1002");
        FrameLayout root = register(ad);
        activity.setContentView(root);
        // Setting the registered view as content puts it on screen, which triggers the show
        // report.
        waitFor(() -> server.requests("/report/show").size() == 1);
        String show = server.requests("/report/show").get(0);
        assertTrue(show, show.startsWith("/report/show?id=n1002&pid=20231&t="));
        // The source parameter is the Md5Utils hash of the ad's image URL.
        assertTrue(show, show.endsWith("&source=" + Md5Utils.encode(server.url() + "/files/n1002.jpg")));

        ((ViewGroup) root.getParent()).removeView(root);
        // The view is detached and attached again, and that must not send a second show report.
        activity.setContentView(root);
        root.performClick();
        // Two clicks send one click report, but the listener hears both.
        root.performClick();
        waitFor(() -> server.requests("/report/click").size() == 1);
        // The pause lets any duplicate report reach the server before the counts are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests("/report/show").size());
        assertEquals(1, server.requests("/report/click").size());
        assertTrue(server.requests("/report/click").get(0).startsWith("/report/click?id=n1002&pid=20231&t="));
        assertEquals(Arrays.asList("onShow", "onClick", "onClick"), events);
    }

    @Test
    public void viewAlreadyOnScreenReportsShow() throws Exception {
        NativeData ad = load().get("n1002");
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Here the view is already on screen when it is registered, and the show is still
        // reported.
        ad.registerView(root, events);
        waitFor(() -> server.requests("/report/show").size() == 1);
        assertEquals(Arrays.asList("onShow"), events);
    }

    /** An app with a launcher activity, as PackageManager sees an installed one. */
    private void installApp(String pkgName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        // Both the package record and a launcher activity resolving for its package are
        // registered, so the app counts as installed and launchable.
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = pkgName;
        app.activityInfo.name = pkgName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkgName), app);
    }

    @Test
    public void clickActsByType() throws Exception {
        installApp("com.appunion.demo.chessclub");
        installApp("com.appunion.demo.towerquest");
        Map<String, NativeData> ads = load();

        // 1: the APK's app is installed, so it opens
        register(ads.get("n1001")).performClick();
        // n1001 is an APK ad, but its app is already installed, so the click opens the app instead
        // of downloading.
        assertEquals("com.appunion.demo.towerquest", nextStarted().getComponent().getPackageName());
        // 2: the web page, in VigameApiActivity; its close button closes it
        register(ads.get("n1002")).performClick();
        Intent page = nextStarted();
        assertEquals(VigameApiActivity.class.getName(), page.getComponent().getClassName());
        // VigameUtils holds the page's root view: the WebView is child 0 and the close button
        // child 1.
        FrameLayout pageView = (FrameLayout) VigameUtils.getAdView();
        assertEquals(server.url() + "/files/landing.html", shadowOf((WebView) pageView.getChildAt(0)).getLastLoadedUrl());
        // Builds the activity from the started intent so that the close button has an activity to
        // finish.
        Activity pageActivity = Robolectric.buildActivity(VigameApiActivity.class, page).setup().get();
        ((ImageView) pageView.getChildAt(1)).performClick();
        assertTrue(pageActivity.isFinishing());

        // 4: the market; customClickAd clicks without a registered view
        ads.get("n1004").customClickAd();
        // customClickAd needs no registered view to act.
        assertEquals("market://details?id=com.appunion.demo.farmstory", nextStarted().getDataString());
        // 5: the app
        register(ads.get("n1005")).performClick();
        assertEquals("com.appunion.demo.chessclub", nextStarted().getComponent().getPackageName());
        // 6: the deep link
        register(ads.get("n1006")).performClick();
        assertEquals("appuniondemo://promo/1006", nextStarted().getDataString());
        // 3: the WeChat mini program, through the WeChat SDK (which finds no WeChat here)
        register(ads.get("n1003")).performClick();
        List<String> wechat = new ArrayList<>();
        // Only what that SDK logged under its own tag is read: one line when it is created and one
        // when its send is refused.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            wechat.add(item.msg);
        }
        assertEquals(Arrays.asList("<init>, appId = wx4f2c9d1e7a3b5c60, checkSignature = true, launchMode = 2",
                "sendReq failed for wechat app signature check failed"), wechat);
        // Each of the six clicks sends its own report.
        waitFor(() -> server.requests("/report/click").size() == 6);
    }

    @Test
    public void deepLinkFallsBackToWebPage() throws Exception {
        NativeData ad = load().get("n1006");
        // With activity checking on, starting an intent that nothing resolves throws; that is how
        // the deep link fails here and the page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        register(ad).performClick();
        assertEquals(VigameApiActivity.class.getName(), nextStarted().getComponent().getClassName());
        WebView web = (WebView) ((FrameLayout) VigameUtils.getAdView()).getChildAt(0);
        assertEquals(server.url() + "/files/landing.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void drawPageBridgesToAdListener() throws Exception {
        NativeData ad = load().get("n1007");
        FrameLayout root = register(ad);
        // The ad listener is attached after registration and still receives the draw page's calls.
        ad.setAdListener(events);
        root.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(R.id.webViewContainer)).getChildAt(0);
        assertEquals(server.url() + "/draw", shadowOf(web).getLastLoadedUrl());

        // The object the SDK put into the WebView under the name WbDraw.
        WebDrawBridge bridge = new WebDrawBridge(shadowOf(web).getJavascriptInterface("WbDraw"));
        assertTrue(bridge.isAdReady("draw_reward"));
        bridge.openAd("draw_reward");
        // The page passes direction, top and left; the listener also receives the headline's
        // height, so the expected line is draw_msg 0, then the title height, then 20 and 0.
        bridge.openMsgAd("draw_msg", 0, 20, 0);
        bridge.onEvent("draw_spin", "{\"page\":\"draw\"}");
        int titleHeight = dialog.findViewById(R.id.ll_headline).getHeight();
        // The close button closes the dialog and reports onDrawClose.
        dialog.findViewById(R.id.img_close).performClick();
        waitFor(() -> events.contains("onDrawClose"));
        assertEquals(Arrays.asList("onClick", "isAdReady", "openAd draw_reward", "openMsgAd draw_msg 0 " + titleHeight + " 20 0",
                "onEvent draw_spin {page=draw}", "onDrawClose"), events);
        assertTrue(!dialog.isShowing());
    }

    /** The draw page's JavaScript object, called as the page calls it. */
    static class WebDrawBridge {
        final Object target;

        WebDrawBridge(Object target) {
            this.target = target;
        }

        Object call(String name, Class<?>[] types, Object... args) throws Exception {
            // getMethod finds only public methods with these exact parameter types, so the types
            // array must use int.class for int parameters.
            return target.getClass().getMethod(name, types).invoke(target, args);
        }

        boolean isAdReady(String name) throws Exception {
            return (Boolean) call("isAdReady", new Class<?>[]{String.class}, name);
        }

        void openAd(String name) throws Exception {
            call("openAd", new Class<?>[]{String.class}, name);
        }

        void openMsgAd(String name, int direction, int top, int left) throws Exception {
            call("openMsgAd", new Class<?>[]{String.class, int.class, int.class, int.class}, name, direction, top, left);
        }

        void onEvent(String name, String params) throws Exception {
            call("onEvent", new Class<?>[]{String.class, String.class}, name, params);
        }
    }

    @Test
    public void apkDownloadIsFollowed() throws Exception {
        NativeData ad = load().get("n1001");
        ad.setDownLoadListener(events);
        FrameLayout root = register(ad);
        root.performClick();
        // The second click, made during the download, only shows a toast; the expected events hold
        // no second onDownloadStart.
        root.performClick();
        assertEquals("下载中", ShadowToast.getTextOfLatestToast());
        waitFor(() -> events.contains("onDownloadFinish"));
        shadowOf(Looper.getMainLooper()).idle();
        // The APK is stored under vigame_apk in the files directory, named by the URL's Md5Utils
        // hash, an underscore, and the file name.
        File apk = new File(activity.getFilesDir(), "vigame_apk/" + Md5Utils.encode(server.url() + "/files/app-release.apk") + "_app-release.apk");
        // The downloaded file must match the served file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/files/app-release.apk").toPath()), Files.readAllBytes(apk.toPath())));
        assertEquals(Arrays.asList("onClick", "onDownloadStart", "onClick"), events.subList(0, 3));
        assertTrue(events.contains("onDownloading"));
        assertEquals("onDownloadFinish", events.get(events.size() - 1));
        // The button text changes once the download has finished.
        assertEquals("点击安装", ad.getButtonDesc());
    }

    @Test
    public void failedApkDownloadIsTriedAgainOnTheNextClick() throws Exception {
        NativeData ad = load().get("n1001");
        ad.setApkUrl(server.url() + "/files/missing.apk");
        ad.setDownLoadListener(events);
        FrameLayout root = register(ad);
        root.performClick();
        // The failure reaches the listener with the HTTP status.
        waitFor(() -> events.contains("onDownloadFailed HTTP 404"));
        root.performClick();
        // A second request for the same file shows that a failed download doesn't stop the next
        // click from trying again.
        waitFor(() -> server.requests("/files/missing.apk").size() == 2);
        assertEquals(Arrays.asList("onClick", "onDownloadStart", "onDownloadFailed HTTP 404", "onClick", "onDownloadStart"), events.subList(0, 5));
    }

    @Test
    public void videoDownloadsPreparesAndPlays() throws Exception {
        // n1008 and n1009 share one video; with more ads downloading it at the same time, each gets it whole
        Map<String, NativeData> ads = load();
        NativeData ad = ads.get("n1008");
        List<NativeData> sharing = new ArrayList<>(Arrays.asList(ad, ads.get("n1009")));
        for (int i = 0; i < 8; i++) {
            // Eight more ads use the same video URL, so up to ten downloads of one file overlap.
            NativeData more = new NativeData(activity);
            more.setRenderType(NativeData.TypeVideoMsg);
            more.setVideoUrl(ad.getVideoUrl());
            more.downloadVideo();
            sharing.add(more);
        }
        // Each ad's media view gets its single VideoView once its file is ready.
        waitFor(() -> sharing.stream().allMatch(shared -> shared.getMediaView().getChildCount() == 1));
        // Videos are stored under vigame_video in the cache directory, with the same hash-and-name
        // scheme as APKs.
        File file = new File(activity.getCacheDir(), "vigame_video/" + Md5Utils.encode(server.url() + "/files/promo.mp4") + "_promo.mp4");
        for (NativeData shared : sharing) {
            assertEquals(file.getAbsolutePath(), shadowOf((VideoView) shared.getMediaView().getChildAt(0)).getVideoPath());
        }
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/files/promo.mp4").toPath()), Files.readAllBytes(file.toPath())));
        MediaView mediaView = ad.getMediaView();
        VideoView video = (VideoView) mediaView.getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf(video);

        // onPrepared is triggered by hand because the VideoView doesn't prepare under Robolectric.
        shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The listener is set after preparation, and onVideoLoaded still comes first in the
        // expected events, so a load that already happened is passed on to a late listener.
        ad.setVideoListener(events);
        // Putting the media view on screen starts playback.
        activity.setContentView(mediaView);
        assertTrue(video.isPlaying());
        shadowVideo.getOnCompletionListener().onCompletion(null);
        // The what and extra codes go into the error text, giving "what=1,extra=-1004"; the
        // onVideoPlayStart expected before the error shows that playback started again after
        // completion.
        shadowVideo.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(Arrays.asList("onVideoLoaded", "onVideoPlayStart", "onVideoPlayFinish", "onVideoPlayStart",
                "onVideoPlayError what=1,extra=-1004"), events);

        ad.destroyAd();
        // Destroying the ad drops its media view, empties the old one and stops the video.
        assertNull(ad.getMediaView());
        assertEquals(0, mediaView.getChildCount());
        assertEquals(ShadowVideoView.STOP, shadowVideo.getCurrentVideoState());
    }

    @Test
    public void videoDownloadFailureReachesListener() throws Exception {
        NativeData ad = new NativeData(activity);
        ad.setRenderType(NativeData.TypeVideoMsg);
        ad.setVideoUrl(server.url() + "/files/missing.mp4");
        ad.downloadVideo();
        waitFor(() -> server.requests("/files/missing.mp4").size() == 1);
        // The pause lets the failed download finish before the listener is attached.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Attached only after the failure, and it still receives onVideoLoadFailed.
        ad.setVideoListener(events);
        assertEquals(Arrays.asList("onVideoLoadFailed HTTP 404"), events);
    }

    @Test
    public void loadFailsWithoutServer() throws Exception {
        // The server is stopped before loading, so the load request can't succeed, and the test
        // expects exactly one failure callback.
        server.stop();
        final List<String> failures = new ArrayList<>();
        new NativeAd(activity).loadAd(new NativeAd.NativeAdLoadListener() {
            public void onAdLoaded(List<NativeData> adList) {
                fail("loaded without a server");
            }

            public void onAdLoadFailed(String errorMsg) {
                failures.add(errorMsg);
            }
        });
        waitFor(() -> failures.size() == 1);
    }
}
