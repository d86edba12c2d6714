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

import server.MediationServer;
import server.NativeAdServer;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.SayMedManager;
import com.google.gson.JsonObject;
import unnamed.AdNetworksListener;
import unnamed.BannerListener;
import unnamed.ConfigDefaults;
import unnamed.ImpressionListener;
import unnamed.InterstitialListener;
import unnamed.LineItem;
import unnamed.PluginConfig;
import unnamed.RewardedListener;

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

    /**
     * Runs the main looper and the clock on (the SDK's timers run on that clock) until the
     * condition holds, at most 20 s.
     */
    static void runSdkUntil(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** The requests that reached the mediation server since the n-th, without the player object each one carries. */
    static int printMediationRequests(MediationServer server, int from) {
        List<MediationServer.Request> requests = server.requests();
        for (MediationServer.Request request : requests.subList(from, requests.size())) {
            JsonObject body = request.body.deepCopy();
            int consent = body.remove("player").getAsJsonObject().get("gdprConsent").getAsInt();
            if (body.has("reports")) body.addProperty("reports", body.getAsJsonArray("reports").size() + " reports");
            print("  server received " + request.path + " " + body + " (player's gdprConsent " + consent + ")");
        }
        return requests.size();
    }

    /** Prints and clears the listener callbacks so far, then what reached the server since the n-th request. */
    static int printMediationCallbacks(List<String> callbacks, MediationServer server, int from) {
        for (String callback : callbacks.toArray(new String[0])) print("  " + callback);
        callbacks.clear();
        return printMediationRequests(server, from);
    }

    static boolean sdkStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SayMed")) {
            if (item.msg.equals("SayMed sdk becomes Started")) return true;
        }
        return false;
    }

    @Test
    public void mediation() throws Exception {
        MediationServer server = new MediationServer();
        System.setProperty("saymed.server.url", server.url());
        try {
            Application activity = Robolectric.buildActivity(Application.class).setup().get();
            android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b4a60");
            // The game's scripts build the config from the app id and the waterfall id of each slot.
            ConfigDefaults config = new ConfigDefaults("app-1", "wf-interstitial", "wf-rewarded", "wf-banner", null, null, 30000);
            final List<String> callbacks = java.util.Collections.synchronizedList(new ArrayList<String>());
            SayMedManager sdk = SayMedManager.getInstance();
            int seen = 0;
            sdk.addInterstitialListener(new InterstitialListener() {
                public void onInterstitialFetched(LineItem item) { callbacks.add("onInterstitialFetched " + item); }
                public void onInterstitialExpired(LineItem item) { callbacks.add("onInterstitialExpired " + item); }
                public void onInterstitialShown(LineItem item) { callbacks.add("onInterstitialShown " + item); }
                public void onInterstitialShowFailed(LineItem item, String error) { callbacks.add("onInterstitialShowFailed " + error); }
                public void onInterstitialDismissed(LineItem item) { callbacks.add("onInterstitialDismissed " + item); }
            });
            sdk.addRewardedListener(new RewardedListener() {
                public void onRewardedFetched(LineItem item) { callbacks.add("onRewardedFetched " + item); }
                public void onRewardedExpired(LineItem item) { callbacks.add("onRewardedExpired " + item); }
                public void onRewardedShown(LineItem item) { callbacks.add("onRewardedShown " + item); }
                public void onRewardedGot(LineItem item) { callbacks.add("onRewardedGot " + item); }
                public void onRewardedDismissed(LineItem item) { callbacks.add("onRewardedDismissed " + item); }
                public void onRewardedShowFailed(LineItem item, String error) { callbacks.add("onRewardedShowFailed " + error); }
            });
            sdk.addBannerListener(new BannerListener() {
                public void onBannerShown(LineItem item, int width, int height) { callbacks.add("onBannerShown " + item + " " + width + "x" + height); }
            });
            sdk.addLogPlugin(new ImpressionListener() {
                public void logImpression(LineItem item) { callbacks.add("logImpression " + item + ", cpm " + item.getCpm()); }
            });
            sdk.getAdNetworks(new AdNetworksListener() {
                public void onSayMedPluginConfigs(List<PluginConfig> configs) {
                    for (PluginConfig plugin : configs) callbacks.add("onSayMedPluginConfigs " + plugin.getPluginNetwork() + " plugin " + plugin.getPluginVersion() + ", SDK " + plugin.getSdkVersion());
                }
            });

            print("SayMed: init2 and start2 (a show before Started fails), then the consent the server's player gives:");
            sdk.init2(config, activity);
            sdk.start2();
            sdk.showInterstitial2();
            runSdkUntil("Started", () -> sdkStarted());
            seen = printMediationCallbacks(callbacks, server, seen);
            print("  isGdprApplicable " + sdk.isGdprApplicable() + ", getGdprConsent " + sdk.getGdprConsent());

            print("SayMed interstitial: fetch (AdMob's unit doesn't fill), show, then stopFetching and show:");
            sdk.fetchInterstitial2();
            runSdkUntil("interstitial", () -> sdk.canShowInterstitial2());
            sdk.showInterstitial2();
            runSdkUntil("refetched", () -> callbacks.toString().contains("onInterstitialDismissed") && sdk.canShowInterstitial2());
            sdk.stopFetching();
            print("  after stopFetching canShowInterstitial2 " + sdk.canShowInterstitial2());
            sdk.showInterstitial2();
            runSdkUntil("show failed", () -> callbacks.toString().contains("no adapter"));
            seen = printMediationCallbacks(callbacks, server, seen);

            print("SayMed rewarded: fetch and show (an RTB line item wins its auction):");
            sdk.fetchRewarded2();
            runSdkUntil("rewarded", () -> sdk.canShowRewarded2());
            sdk.showRewarded2();
            runSdkUntil("notify", () -> callbacks.toString().contains("onRewardedDismissed") && server.requests("app/rtb/notify").size() == 1);
            seen = printMediationCallbacks(callbacks, server, seen);

            print("SayMed banner: fetch, show at the bottom centre (APS bids at its price point), hide:");
            sdk.fetchBanner2();
            sdk.showBanner(BannerPosition.BottomCenter);
            runSdkUntil("banner", () -> callbacks.toString().contains("onBannerShown"));
            sdk.hideBanner();
            seen = printMediationCallbacks(callbacks, server, seen);

            print("SayMed consent: revoke, then grant:");
            sdk.revokeGdprConsent2();
            runSdkUntil("deny", () -> server.requests("app/deny_gdpr").size() == 1);
            print("  after revoke getGdprConsent " + sdk.getGdprConsent());
            sdk.grantGdprConsent2();
            runSdkUntil("grant delivered", () -> "Delivered".equals(sdk.getServices().config.getCache()
                    .getForClass(by.pellevan.med.common.ServerFacade.class).getString("gdprDeliveryStatus")));
            print("  after grant getGdprConsent " + sdk.getGdprConsent() + ", delivered to the server");
            seen = printMediationCallbacks(callbacks, server, seen);

            print("SayMed suspend (flushes the queued reports) and resume:");
            int reports = server.requests("app/report/track").size();
            sdk.suspend();
            runSdkUntil("flush", () -> server.requests("app/report/track").size() > reports);
            sdk.resume();
            seen = printMediationCallbacks(callbacks, server, seen);

            // A later start of the app while the server doesn't answer: the SDK starts from what it cached.
            print("SayMed after a restart, with the server silent:");
            endSdk(sdk);
            server.setAnswering(false);
            SayMedManager restarted = SayMedManager.getInstance();
            restarted.addInterstitialListener(new InterstitialListener() {
                public void onInterstitialFetched(LineItem item) { callbacks.add("onInterstitialFetched " + item); }
                public void onInterstitialExpired(LineItem item) { }
                public void onInterstitialShown(LineItem item) { }
                public void onInterstitialShowFailed(LineItem item, String error) { }
                public void onInterstitialDismissed(LineItem item) { }
            });
            restarted.init2(config, activity);
            restarted.start2();
            restarted.fetchInterstitial2();
            runSdkUntil("Started", () -> sdkStarted() && restarted.canShowInterstitial2());
            for (String callback : callbacks.toArray(new String[0])) print("  " + callback);
            java.util.Map<String, Integer> unanswered = new java.util.TreeMap<>();
            for (MediationServer.Request request : server.requests().subList(seen, server.requests().size())) unanswered.merge(request.path, 1, Integer::sum);
            print("  getGdprConsent " + restarted.getGdprConsent() + "; requests left unanswered (the SDK's and OkHttp's own retries): " + unanswered);
            restarted.getServices().handler.getLooper().quit();
        } finally {
            System.clearProperty("saymed.server.url");
            server.stop();
        }
    }

    /** The game's listener for every format, noting each callback as a line. */
    static final class Callbacks implements InterstitialListener, RewardedListener, BannerListener {
        final List<String> list = java.util.Collections.synchronizedList(new ArrayList<String>());

        void add(String callback, LineItem item) { list.add(callback + " " + item.getId() + " (" + item.getNetwork() + ", cpm " + item.getCpm() + ")"); }
        boolean has(String callback) { return list.toString().contains(callback); }
        public void onInterstitialFetched(LineItem item) { add("onInterstitialFetched", item); }
        public void onInterstitialExpired(LineItem item) { add("onInterstitialExpired", item); }
        public void onInterstitialShown(LineItem item) { add("onInterstitialShown", item); }
        public void onInterstitialShowFailed(LineItem item, String error) { list.add("onInterstitialShowFailed " + error); }
        public void onInterstitialDismissed(LineItem item) { add("onInterstitialDismissed", item); }
        public void onRewardedFetched(LineItem item) { add("onRewardedFetched", item); }
        public void onRewardedExpired(LineItem item) { add("onRewardedExpired", item); }
        public void onRewardedShown(LineItem item) { add("onRewardedShown", item); }
        public void onRewardedGot(LineItem item) { add("onRewardedGot", item); }
        public void onRewardedDismissed(LineItem item) { add("onRewardedDismissed", item); }
        public void onRewardedShowFailed(LineItem item, String error) { list.add("onRewardedShowFailed " + error); }
        public void onBannerShown(LineItem item, int width, int height) { add("onBannerShown " + width + "x" + height, item); }
    }

    /** A new start of the app's SDK on the given waterfalls, as after a restart of the app. */
    static SayMedManager restartSdk(SayMedManager last, Activity activity, ConfigDefaults config, Callbacks callbacks) throws Exception {
        endSdk(last);
        SayMedManager sdk = SayMedManager.getInstance();
        sdk.addInterstitialListener(callbacks);
        sdk.addRewardedListener(callbacks);
        sdk.addBannerListener(callbacks);
        sdk.init2(config, activity);
        sdk.start2();
        runSdkUntil("Started", () -> sdkStarted());
        return sdk;
    }

    /** The end of the app's process: the SDK's thread ends and its process-wide singletons go. */
    static void endSdk(SayMedManager last) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        by.pellevan.med.SayMedManagerTest.endProcess(last);
    }

    /**
     * Prints and clears the callbacks, then one line per request that reached the server since the
     * n-th: reports as "<line item> <status>" (or their event), other bodies without the player and cut short.
     */
    static int printShort(Callbacks callbacks, MediationServer server, int from) {
        for (String callback : callbacks.list.toArray(new String[0])) print("  " + callback);
        callbacks.list.clear();
        List<MediationServer.Request> requests = server.requests();
        for (MediationServer.Request request : requests.subList(from, requests.size())) {
            JsonObject body = request.body.deepCopy();
            body.remove("player");
            String text = body.toString();
            if (body.has("reports")) {
                List<String> reports = new ArrayList<>();
                int events = 0;
                for (com.google.gson.JsonElement element : body.getAsJsonArray("reports")) {
                    JsonObject report = element.getAsJsonObject();
                    String sid = report.has("lineitemSid") ? "lineitemSid" : "waterfallSid";
                    if (report.has(sid) && report.has("status")) reports.add(report.get(sid).getAsString() + " " + report.get("status"));
                    else events++;
                }
                print("  server received " + request.path + " " + reports + (events > 0 ? " and " + events + " event reports" : ""));
                continue;
            }
            print("  server received " + request.path + " " + (text.length() > 150 ? text.substring(0, 150) + "..." : text));
        }
        return requests.size();
    }

    /** Lets the queued reports go out: a suspend (the app going to the background) flushes them. */
    static void flushReports(SayMedManager sdk, MediationServer server) throws InterruptedException {
        int reports = server.requests("app/report/track").size();
        sdk.suspend();
        runSdkUntil("reports", () -> server.requests("app/report/track").size() > reports);
    }

    @Test
    public void networks() throws Exception {
        MediationServer server = new MediationServer();
        System.setProperty("saymed.server.url", server.url());
        SayMedManager sdk = null;
        try {
            Application activity = Robolectric.buildActivity(Application.class).setup().get();
            android.provider.Settings.Secure.putString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b4a60");
            final Callbacks callbacks = new Callbacks();
            int seen = 0;
            // Each network's waterfall of a format holds its no-fill item, then a filling one.
            String[][] networks = {{"admob", "banner", "interstitial", "rewarded"}, {"applovin", "banner", "interstitial", "rewarded"},
                    {"aps", "banner", "interstitial"}, {"facebook", "banner", "interstitial", "rewarded"}, {"fyber", "banner", "interstitial"},
                    {"inmobi", "banner", "interstitial"}, {"ironsource", "interstitial", "rewarded"}, {"saypromo", "interstitial", "rewarded"},
                    {"unity", "banner", "interstitial", "rewarded"}, {"vungle", "banner", "interstitial", "rewarded"}};
            for (String[] network : networks) {
                List<String> formats = java.util.Arrays.asList(network);
                String prefix = "wf-" + network[0] + "-";
                print("SayMed with " + network[0] + "'s waterfalls: " + formats.subList(1, formats.size()) + ", each fetched and shown:");
                sdk = restartSdk(sdk, activity, new ConfigDefaults("app-1", formats.contains("interstitial") ? prefix + "interstitial" : null,
                        formats.contains("rewarded") ? prefix + "rewarded" : null, formats.contains("banner") ? prefix + "banner" : null, null, null, 30000), callbacks);
                final SayMedManager current = sdk;
                if (formats.contains("banner")) {
                    sdk.fetchBanner2();
                    sdk.showBanner(BannerPosition.BottomCenter);
                    runSdkUntil("banner", () -> callbacks.has("onBannerShown"));
                    sdk.hideBanner();
                }
                if (formats.contains("interstitial")) {
                    sdk.fetchInterstitial2();
                    runSdkUntil("interstitial", () -> current.canShowInterstitial2());
                    sdk.showInterstitial2();
                    runSdkUntil("dismissed", () -> callbacks.has("onInterstitialDismissed"));
                }
                if (formats.contains("rewarded")) {
                    sdk.fetchRewarded2();
                    runSdkUntil("rewarded", () -> current.canShowRewarded2());
                    sdk.showRewarded2();
                    runSdkUntil("dismissed", () -> callbacks.has("onRewardedDismissed"));
                }
                flushReports(sdk, server);
                seen = printShort(callbacks, server, seen);
                if (network[0].equals("saypromo")) {
                    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SayPromo")) print("  SayPromo download report: " + item.msg);
                }
            }

            print("SayMed RTB: the hello carries the bidder tokens; an IronSource bid wins its auction, a Facebook bid doesn't fill:");
            sdk = restartSdk(sdk, activity, new ConfigDefaults("app-1", "wf-rtb-interstitial", "wf-rtb-rewarded", null, null, null, 30000), callbacks);
            final SayMedManager rtb = sdk;
            sdk.fetchInterstitial2();
            runSdkUntil("interstitial", () -> rtb.canShowInterstitial2());
            print("  IronSource loaded the bid markup " + com.ironsource.mediationsdk.IronSource.lastAdm);
            sdk.showInterstitial2();
            runSdkUntil("winner", () -> callbacks.has("onInterstitialDismissed") && server.requests("app/rtb/notify").size() == 1);
            sdk.fetchRewarded2();
            runSdkUntil("no winner", () -> server.requests("app/rtb/notify").size() == 2);
            flushReports(sdk, server);
            seen = printShort(callbacks, server, seen);

            print("SayMed APS pre-bid: the server ranks APS's interstitial last (cpm 10) behind AdMob's (180); its bid (2.00) puts it first:");
            sdk = restartSdk(sdk, activity, new ConfigDefaults("app-1", "wf-aps-prebid", null, null, null, null, 30000), callbacks);
            final SayMedManager aps = sdk;
            sdk.fetchInterstitial2();
            runSdkUntil("interstitial", () -> aps.canShowInterstitial2());
            sdk.showInterstitial2();
            runSdkUntil("dismissed", () -> callbacks.has("onInterstitialDismissed"));
            flushReports(sdk, server);
            seen = printShort(callbacks, server, seen);
        } finally {
            endSdk(sdk);
            System.clearProperty("saymed.server.url");
            server.stop();
        }
    }
}
