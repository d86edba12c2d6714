package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.android.vending.billing.PlayStoreBillingService;
import com.fenvirix.appunion.sdk.nativemsg.MediaView;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.icon.IconAd;
import com.renvomex.Application;
import com.renvomex.purchases.Purchases;
import com.renvomex.vibration.Vibration;
import com.selnoVio.wbdraw.R;
import com.velbeno.kuaishou.addfp.device.ids.IdSupplier;
import com.velbeno.kuaishou.addfp.ids.ouid.OuidIdSupplier;
import com.velbeno.kuaishou.addfp.ids.second.SecondIdSupplier;
import com.velbeno.kuaishou.addfp.ids.third.ThirdIdSupplier;
import com.vendor.ids.ouid.OuidService;
import com.vendor.ids.second.SecondIdService;
import com.vendor.ids.third.ThirdIdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import by.pellevan.med.BannerPosition;
import by.pellevan.med.SayMedManager;
import server.MediationServer;
import server.NativeAdServer;
import unnamed.AdNetworksListener;
import unnamed.BannerListener;
import unnamed.ConfigDefaults;
import unnamed.IdCallback;
import unnamed.ImpressionListener;
import unnamed.InterstitialListener;
import unnamed.LineItem;
import unnamed.PluginConfig;
import unnamed.RewardedListener;

/**
 * The runnable example. It does the host's part (starts the stand-in servers, launches the game's
 * activity as Android does, serves the binds and plays the videos) and makes each call that the
 * game's scripts make once, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Synchronized because listener callbacks append to it while waitFor's conditions read it
     * through toString.
     */
    static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by onAdLoaded; the native ad stage waits until it is non-empty and then iterates over
     * it.
     */
    static final List<NativeData> nativeAds = new ArrayList<>();

    static void print(String line) {
        printed.add(line);
        System.out.println("[example] " + line);
    }

    /** Runs the main looper and its clock (the SDK's timers run on it) until the condition holds, at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, runs 50 ms of looper time and then sleeps 5 ms of real
        // time, until the condition holds or 20000 ms of wall-clock time have passed. On timeout
        // it returns silently and the example carries on.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            // idleFor moves the looper's clock forward, so delayed posts that fall due within the
            // next 50 ms run now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The game's listener for every call that answers through one, printing each answer under its name. */
    static class Listener implements InterstitialListener, RewardedListener, BannerListener, ImpressionListener, AdNetworksListener,
            NativeAd.NativeAdLoadListener, NativeAd.NativeAdInteractionListener, NativeAd.NativeAdDownloadListener,
            NativeAd.NativeAdVideoListener, IconAd.AdListener, IdCallback {
        /**
         * Prefix for every printed line, so the answers of each caller can be told apart in the
         * output.
         */
        final String name;

        Listener(String name) { this.name = name; }
        void say(String what) { print(name + ": " + what); }
        public void onInterstitialFetched(LineItem item) { say("onInterstitialFetched " + item); }
        public void onInterstitialExpired(LineItem item) { say("onInterstitialExpired " + item); }
        public void onInterstitialShown(LineItem item) { say("onInterstitialShown " + item); }
        public void onInterstitialShowFailed(LineItem item, String error) { say("onInterstitialShowFailed " + error); }
        public void onInterstitialDismissed(LineItem item) { say("onInterstitialDismissed " + item); }
        public void onRewardedFetched(LineItem item) { say("onRewardedFetched " + item); }
        public void onRewardedExpired(LineItem item) { say("onRewardedExpired " + item); }
        public void onRewardedShown(LineItem item) { say("onRewardedShown " + item); }
        public void onRewardedGot(LineItem item) { say("onRewardedGot " + item); }
        public void onRewardedDismissed(LineItem item) { say("onRewardedDismissed " + item); }
        public void onRewardedShowFailed(LineItem item, String error) { say("onRewardedShowFailed " + error); }
        public void onBannerShown(LineItem item, int width, int height) { say("onBannerShown " + item + " " + width + "x" + height); }
        /**
         * Also prints the item's CPM, so each impression shows the price it was logged at.
         */
        public void logImpression(LineItem item) { say("logImpression " + item + ", cpm " + item.getCpm()); }
        public void onSayMedPluginConfigs(List<PluginConfig> configs) {
            for (PluginConfig config : configs) say("onSayMedPluginConfigs " + config.getPluginNetwork() + " " + config.getPluginVersion());
        }
        /**
         * Besides printing, stores the ads so the native stage can go on once this has been
         * called.
         */
        public void onAdLoaded(List<NativeData> adList) { say("onAdLoaded " + adList.size() + " ads"); nativeAds.addAll(adList); }
        public void onAdLoadFailed(String errorMsg) { say("onAdLoadFailed " + errorMsg); }
        public void onShow() { say("onShow"); }
        public void onClick() { say("onClick"); }
        public void onDownloadStart() { say("onDownloadStart"); }
        public void onDownloading(int progress) { say("onDownloading " + progress); }
        public void onDownloadFinish() { say("onDownloadFinish"); }
        public void onDownloadFailed(String errorMsg) { say("onDownloadFailed " + errorMsg); }
        public void onVideoLoaded() { say("onVideoLoaded"); }
        public void onVideoLoadFailed(String errorMsg) { say("onVideoLoadFailed " + errorMsg); }
        public void onVideoPlayStart() { say("onVideoPlayStart"); }
        public void onVideoPlayFinish() { say("onVideoPlayFinish"); }
        public void onVideoPlayError(String errorMsg) { say("onVideoPlayError " + errorMsg); }
        /**
         * Always answers true, so the draw page sees an ad ready.
         */
        public boolean isAdReady() { say("isAdReady"); return true; }
        public void openAd(String placementName) { say("openAd " + placementName); }
        public void openMsgAd(String placementName, int direction, int titleHeight, int topMargin, int leftMargin) { say("openMsgAd " + placementName); }
        public void closeAd(String placementName) { say("closeAd " + placementName); }
        public void onDrawClose() { say("onDrawClose"); }
        public void onEvent(String eventName, Map<String, String> params) { say("onEvent " + eventName + " " + params); }
        /**
         * Prints getId as it stands when the callback fires, before release clears it.
         */
        public void onResult(boolean supported, IdSupplier supplier) {
            say(supplier.getClass().getSimpleName() + " onResult supported " + supported + ", getId " + supplier.getId());
        }
    }

    @Test
    public void run() throws Exception {
        MediationServer mediationServer = new MediationServer();
        NativeAdServer nativeAdServer = NativeAdServer.start();
        // Both URLs are set before the activity starts or any SDK is called.
        System.setProperty("saymed.server.url", mediationServer.url());
        System.setProperty("appunion.server.url", nativeAdServer.url());
        Application activity = Robolectric.buildActivity(Application.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b4a60");
        print("activity started: " + activity.getClass().getName());

        // The game's own calls: a share's result, vibration, purchases (the Play Store's stand-in answers unpaid).
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_OK, null);
        // Prints as Failed in the Unity messages, while the RESULT_OK before it prints as Succeed.
        activity.onActivityResult(Application.Request.Share, Activity.RESULT_FIRST_USER, null);
        Vibration.vibrate(3);
        // Reads how long the shadow vibrator was switched on by vibrate(3).
        print("vibrate(3): available " + Vibration.isAvailable() + ", on for " + shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(Vibrator.class)).getMilliseconds() + " ms");
        // The same bind registration as PurchasesTest.serveStore; the intent has to match what
        // Purchases binds with.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.IInAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), new PlayStoreBillingService());
        Purchases.Initialize();
        // Delivers the service connection before Purchase needs the binder.
        shadowOf(Looper.getMainLooper()).idle();
        Purchases.Purchase("coins");
        print("Purchase(coins): purchase flow started " + (shadowOf(activity).getLastIntentSenderRequest() != null));
        Purchases.Restore();
        Purchases.validateProducts(new String[] {"coins", "gems"});
        // Prints every Unity message so far: the two share results, then the Restore and product
        // answers.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) print("Unity received " + item.msg);

        // The mediation SDK: start, an interstitial, a rewarded ad, a banner, consent, suspend and resume.
        SayMedManager sdk = SayMedManager.getInstance();
        // All listeners are attached before init2 and start2, so they are already in place for the
        // SDK's first events.
        Listener mediation = new Listener("SayMed");
        sdk.addInterstitialListener(mediation);
        sdk.addRewardedListener(mediation);
        sdk.addBannerListener(mediation);
        sdk.addLogPlugin(mediation);
        sdk.getAdNetworks(mediation);
        sdk.init2(new ConfigDefaults("app-1", "wf-interstitial", "wf-rewarded", "wf-banner", null, null, 30000), activity);
        sdk.start2();
        sdk.fetchInterstitial2();
        // Fetching is asynchronous; the show waits until the SDK reports an interstitial ready.
        waitFor(() -> sdk.canShowInterstitial2());
        sdk.showInterstitial2();
        // Each ad finishes, matched by its dismissal line in printed, before the next fetch
        // starts.
        waitFor(() -> printed.toString().contains("onInterstitialDismissed"));
        sdk.fetchRewarded2();
        waitFor(() -> sdk.canShowRewarded2());
        sdk.showRewarded2();
        waitFor(() -> printed.toString().contains("onRewardedDismissed"));
        sdk.fetchBanner2();
        sdk.showBanner(BannerPosition.BottomCenter);
        // The banner is shown asynchronously; hideBanner waits for onBannerShown.
        waitFor(() -> printed.toString().contains("onBannerShown"));
        sdk.hideBanner();
        // Consent is printed before the revoke, between the two calls and after the grant, so each
        // change shows up in the output.
        print("isGdprApplicable " + sdk.isGdprApplicable() + ", getGdprConsent " + sdk.getGdprConsent());
        sdk.revokeGdprConsent2();
        print("after revokeGdprConsent2: " + sdk.getGdprConsent());
        sdk.grantGdprConsent2();
        print("after grantGdprConsent2: " + sdk.getGdprConsent());
        sdk.suspend();
        sdk.resume();
        // The grant reaches the server asynchronously; the tally waits for exactly one
        // app/grant_gdpr request so that it is counted.
        waitFor(() -> mediationServer.requests("app/grant_gdpr").size() == 1);
        Map<String, Integer> requests = new TreeMap<>();
        // Counts requests per path; the TreeMap prints the paths in sorted order.
        for (MediationServer.Request request : mediationServer.requests()) requests.merge(request.path, 1, Integer::sum);
        print("mediation server received " + requests);

        // Native ads: load, show (two share one video), and click each; the lucky draw's page asks the ad listener.
        new NativeAd(activity).loadAd(new Listener("NativeAd"));
        waitFor(() -> !nativeAds.isEmpty());
        for (NativeData ad : nativeAds) {
            // Each ad gets its own listener named after its title, so its events are printed under
            // that title.
            Listener listener = new Listener("native ad '" + ad.getTittle() + "'");
            FrameLayout root = new FrameLayout(activity);
            // Download, interaction and ad listeners are attached before the view is attached and
            // clicked.
            ad.setDownLoadListener(listener);
            ad.registerView(root, listener);
            ad.setAdListener(listener);
            // The media view is null for ads without video, which skips the video handling.
            MediaView mediaView = ad.getMediaView();
            if (mediaView != null) {
                // Waits until the VideoView has been added as its single child, which the cast
                // below reads.
                waitFor(() -> mediaView.getChildCount() == 1);
                ad.setVideoListener(listener);
                root.addView(mediaView);
                // Robolectric's media player plays nothing: the host reports the video prepared.
                shadowOf((VideoView) mediaView.getChildAt(0)).getOnPreparedListener().onPrepared(new MediaPlayer());
            }
            // Puts the ad's root into the activity's window at 300x200 before it is clicked.
            activity.addContentView(root, new FrameLayout.LayoutParams(300, 200));
            root.performClick();
            // Takes the next started activity, if any, and prints its component class, or its data
            // string when it has no component.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) print("  started " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString()));
            // A dialog that is showing after the click is the draw page.
            Dialog draw = ShadowDialog.getLatestDialog();
            if (draw != null && draw.isShowing()) {
                // The draw page's script calls its bridge; Robolectric's WebView runs no script, so the host does.
                Object bridge = shadowOf((WebView) ((ViewGroup) draw.findViewById(R.id.webViewContainer)).getChildAt(0)).getJavascriptInterface("WbDraw");
                // Called through reflection by method name, in the order the page's script would
                // call them: isAdReady, openAd, then close.
                bridge.getClass().getMethod("isAdReady", String.class).invoke(bridge, "draw_reward");
                bridge.getClass().getMethod("openAd", String.class).invoke(bridge, "draw_reward");
                bridge.getClass().getMethod("close").invoke(bridge);
            }
        }
        // Waits until at least one download has finished and the server holds one click report for
        // every ad.
        waitFor(() -> printed.toString().contains("onDownloadFinish") && nativeAdServer.requests("/report/click").size() == nativeAds.size());
        print("native ad server received " + nativeAdServer.requests("/report/show").size() + " show and "
                + nativeAdServer.requests("/report/click").size() + " click reports");

        // The vendor id suppliers, each with its vendor's id service on the device.
        Listener ids = new Listener("ids");
        // Each supplier gets the same listener, both as its constructor callback and as the
        // argument to init.
        IdSupplier[] suppliers = {new OuidIdSupplier(activity, ids), new SecondIdSupplier(activity, ids), new ThirdIdSupplier(activity, ids)};
        IBinder[] services = {new OuidService(), new SecondIdService(), new ThirdIdService()};
        String[] packages = {"com.vendor.ids.ouid", "com.vendor.ids.second", "com.vendor.ids.third"};
        for (int i = 0; i < suppliers.length; i++) {
            // The component is built from the vendor package and the service's class name, the
            // same names IdSuppliersTest uses.
            ComponentName service = new ComponentName(packages[i], services[i].getClass().getName());
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, services[i]);
            suppliers[i].init(ids);
            // Delivers the connection so onResult prints supported and the id before release
            // clears them.
            shadowOf(Looper.getMainLooper()).idle();
            suppliers[i].release();
        }
        nativeAdServer.stop();
        mediationServer.stop();
    }
}
