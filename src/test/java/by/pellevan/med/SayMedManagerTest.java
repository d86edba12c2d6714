/*
 * Drives SayMedManager the way a game would, with Robolectric supplying Android and a
 * MediationServer instance that records every request by path. Each test gets a manager from
 * newProcess, which first clears the process-wide singletons by reflection; a test then calls
 * init2 and start2 and polls. It polls for listener events collected in Events, for request paths
 * the server logged, or for state names parsed from the SayMed log tag. Polling advances the main
 * looper's clock in steps while the SDK's own threads run in real time. Request bodies and event
 * strings are compared exactly, so field order and message wording are part of each check.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import by.pellevan.med.common.ServerFacade;

import com.google.gson.JsonElement;
import com.renvomex.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import server.MediationServer;
import unnamed.AdNetwork;
import unnamed.AdNetworksListener;
import unnamed.BannerListener;
import unnamed.ConfigDefaults;
import unnamed.ImpressionListener;
import unnamed.InterstitialListener;
import unnamed.LineItem;
import unnamed.PluginConfig;
import unnamed.PluginInitializer;
import unnamed.RtbAdapter;
import unnamed.RewardedListener;

/**
 * SayMedManager driven as the game drives it, against the mediation server stand-in and the ad SDK
 * stand-ins. Each test starts from a fresh SayMedManager, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public class SayMedManagerTest {

    /**
     * The three waterfall sids are given in interstitial, rewarded, banner order, and the first
     * batch request must list them in that same order.
     */
    private static final ConfigDefaults CONFIG =
            new ConfigDefaults("app-1", "wf-interstitial", "wf-rewarded", "wf-banner", null, null, 30000);

    MediationServer server;
    Activity activity;
    /**
     * Tests that simulate a restart replace this with a new manager, and tearDown quits the
     * handler thread of whichever manager is current then.
     */
    SayMedManager sdk;
    /**
     * One instance lasts the whole test and is re-registered on every new manager, so events from
     * earlier simulated processes stay in the list; the frequency counts in the interstitial test
     * rely on this.
     */
    final Events events = new Events();

    /** Every listener callback, as "<format> <event> <line item sid>". */
    static class Events implements InterstitialListener, RewardedListener, BannerListener, ImpressionListener {
        /**
         * Synchronized because callbacks can come from the SDK's thread while await reads the list
         * from the test thread.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        /**
         * For example, a fetched interstitial on line item li-int-ironsource is stored as
         * "interstitial fetched li-int-ironsource"; tests match these strings exactly.
         */
        void add(String kind, String event, LineItem item) { list.add(kind + " " + event + " " + item.getId()); }
        /**
         * Exact element match only, so a partial message has to be searched in list.toString(), as
         * the overlapping-show test does.
         */
        boolean has(String event) { return list.contains(event); }
        public void onInterstitialFetched(LineItem item) { add("interstitial", "fetched", item); }
        public void onInterstitialExpired(LineItem item) { add("interstitial", "expired", item); }
        public void onInterstitialShown(LineItem item) { add("interstitial", "shown", item); }
        /**
         * The error text sits between "showFailed: " and the item id, so a test must spell out the
         * whole message.
         */
        public void onInterstitialShowFailed(LineItem item, String error) { add("interstitial", "showFailed: " + error, item); }
        public void onInterstitialDismissed(LineItem item) { add("interstitial", "dismissed", item); }
        public void onRewardedFetched(LineItem item) { add("rewarded", "fetched", item); }
        public void onRewardedExpired(LineItem item) { add("rewarded", "expired", item); }
        public void onRewardedShown(LineItem item) { add("rewarded", "shown", item); }
        public void onRewardedGot(LineItem item) { add("rewarded", "got", item); }
        public void onRewardedDismissed(LineItem item) { add("rewarded", "dismissed", item); }
        public void onRewardedShowFailed(LineItem item, String error) { add("rewarded", "showFailed: " + error, item); }
        /**
         * Width and height are joined with "x", giving for example "banner shown 320x50
         * li-ban-aps".
         */
        public void onBannerShown(LineItem item, int width, int height) { add("banner", "shown " + width + "x" + height, item); }
        public void logImpression(LineItem item) { add("impression", item.getNetwork().toString(), item); }
    }

    @Before
    public void setUp() throws Exception {
        server = new MediationServer();
        // Set before any manager exists and cleared in tearDown, so each test's manager talks only
        // to that test's server.
        System.setProperty("saymed.server.url", server.url());
        activity = Robolectric.buildActivity(Application.class).setup().get();
        // Only the manager is rebuilt by newProcess, so this ANDROID_ID stays the same across the
        // simulated restarts in one test.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b4a60");
        // sdk is still null here, so endProcess skips the looper quit but still clears statics
        // left behind by an earlier test in the same JVM.
        sdk = newProcess();
    }

    @After
    public void tearDown() {
        // Runs the main-looper work that is still pending before the SDK's thread is stopped, so
        // callbacks posted late in a test don't land on a dead looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Without this each test would leave the SDK's handler thread running.
        sdk.getServices().handler.getLooper().quit();
        System.clearProperty("saymed.server.url");
        // Stopped last, once the SDK's thread can no longer send anything.
        server.stop();
    }

    /**
     * The end of the app's process: the last SDK's thread ends and the process-wide singletons are
     * cleared; what it stored stays.
     */
    public static void endProcess(SayMedManager last) throws Exception {
        // Null on the first call from setUp, before any manager exists.
        if (last != null) last.getServices().handler.getLooper().quit();
        // With these set to null, the next getInstance builds a new manager and the plugin and
        // adapter registries start empty, while anything already written to storage stays.
        clearStatic(SayMedManager.class, "instance");
        clearStatic(PluginInitializer.class, "instances");
        clearStatic(RtbAdapter.class, "instances");
        // APS's ad service is process-wide too: a new process has no slots, bids or requests in flight.
        Field service = Class.forName("unnamed.ApsModule").getDeclaredField("adService");
        service.setAccessible(true);
        for (String name : new String[] {"pricePoints", "slots", "pendingRequests", "expiryListeners"}) {
            Field field = service.getType().getDeclaredField(name);
            field.setAccessible(true);
            Object collection = field.get(service.get(null));
            collection.getClass().getMethod("clear").invoke(collection);
        }
        // Old log lines would make states() report the previous process's Started at once, and
        // start would then return before the new manager had started.
        ShadowLog.clear();
    }

    /**
     * A fresh SayMedManager, as after a restart of the app.
     */
    SayMedManager newProcess() throws Exception {
        // The current manager must be ended first, otherwise getInstance would return that same
        // instance.
        endProcess(sdk);
        SayMedManager manager = SayMedManager.getInstance();
        // A new manager starts with no listeners, so the shared Events is attached again to keep
        // collecting.
        manager.addInterstitialListener(events);
        manager.addRewardedListener(events);
        manager.addBannerListener(events);
        return manager;
    }

    /**
     * Only static fields work here, because null is passed as the instance.
     */
    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    void start() {
        start(CONFIG);
    }

    void start(ConfigDefaults config) {
        // init2 binds the activity and must come before start2.
        sdk.init2(config, activity);
        sdk.start2();
        await("Started", () -> states().contains("Started"));
        // The SDK logs a state before it enters it, on its own thread. A fetch made in between would
        // be queued for a state already entered and never run, so the change is let finish first.
        awaitSdkThread();
    }

    /** Returns once the SDK's thread has run what was posted to it before this call. */
    void awaitSdkThread() {
        final AtomicBoolean ran = new AtomicBoolean();
        // The handler runs posted messages in order, so when this one runs, everything posted
        // before it has already run.
        sdk.getServices().handler.post(() -> ran.set(true));
        await("the SDK's thread", ran::get);
    }

    /**
     * Runs the main looper and the clock on (the SDK's timers run on Robolectric's clock) while
     * the SDK's threads work, up to 20 s.
     */
    void await(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not Robolectric time.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The failure message lists every event and request path so far, which shows where the
            // flow stopped.
            if (System.nanoTime() > end) fail("timed out waiting for " + what + "; events " + events.list + "; requests " + paths());
            // Each pass moves the main clock 50 ms and sleeps at least 5 ms, so 20 s of wall time
            // is at most about 4000 passes and up to roughly 200 s of simulated time.
            run(50);
        }
    }

    static void run(long millis) {
        // Advances the main looper's fake clock and runs whatever comes due, which is how the
        // SDK's timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // The real sleep gives the SDK's background threads, which don't follow the fake
            // clock, time to make progress.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void awaitEvent(final String event) {
        await(event, () -> events.has(event));
    }

    void awaitRequest(final String path, final int count) {
        // Uses at least, so later retries or refreshes don't break a count that has already been
        // reached.
        await(count + " x " + path, () -> server.requests(path).size() >= count);
    }

    /** The states the SDK logged entering, in order. */
    static List<String> states() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SayMed")) {
            // Entering Started logs "SayMed sdk becomes Started"; cutting off the 19-character
            // prefix leaves "Started".
            if (item.msg.startsWith("SayMed sdk becomes ")) out.add(item.msg.substring(19));
        }
        return out;
    }

    List<String> paths() {
        List<String> out = new ArrayList<>();
        for (MediationServer.Request request : server.requests()) out.add(request.path);
        return out;
    }

    /** The reports sent to the server from its n-th report request on. */
    private String flushed(int n) {
        List<MediationServer.Request> requests = server.requests("app/report/track");
        StringBuilder out = new StringBuilder();
        // Starting the sublist at n skips the first n report requests, so passing a count taken
        // before some action returns only what was sent after it; the reports arrays are joined as
        // JSON text and searched as substrings.
        for (MediationServer.Request request : requests.subList(n, requests.size())) out.append(request.body.get("reports"));
        return out.toString();
    }

    private List<String> reportMessages() {
        List<String> out = new ArrayList<>();
        for (MediationServer.Request request : server.requests("app/report/track")) {
            for (JsonElement report : request.body.getAsJsonArray("reports")) {
                // Reports without a customEventMessage field are skipped.
                JsonElement message = report.getAsJsonObject().get("customEventMessage");
                if (message != null) out.add(message.getAsString());
            }
        }
        return out;
    }

    @Test
    public void startFetchesConfigRtbHelloAndWaterfalls() {
        start();
        List<String> paths = paths();
        // Report requests can arrive at any moment, so they are removed before the order of the
        // first three calls is checked.
        paths.removeAll(Collections.singleton("app/report/track"));
        assertEquals(Arrays.asList("app/hello", "app/rtb/hello", "app/waterfall/batch_get"), paths.subList(0, 3));
        MediationServer.Request batch = server.requests("app/waterfall/batch_get").get(0);
        assertEquals("app-1", batch.body.get("appKey").getAsString());
        assertEquals("[{\"sid\":\"wf-interstitial\"},{\"sid\":\"wf-rewarded\"},{\"sid\":\"wf-banner\"}]",
                batch.body.get("waterfalls").toString());
        // Only the presence of the bidder token is checked, not its value.
        assertTrue(server.requests("app/rtb/hello").get(0).body.getAsJsonObject("rtb").has("facebookBidderToken"));
    }

    @Test
    public void statesFollowInOrderAndShowBeforeStartedFails() {
        sdk.init2(CONFIG, activity);
        // Both show calls are made before start2, so their failures name the state the SDK is in
        // when it handles them.
        sdk.showInterstitial2();
        sdk.showRewarded2();
        assertFalse(sdk.canShowInterstitial2());
        sdk.start2();
        awaitEvent("interstitial showFailed: Failed to show interstitial in FetchingConfigOrCache state <nil>");
        awaitEvent("rewarded showFailed: Failed to show rewarded in FetchingConfigOrCache state <nil>");
        await("Started", () -> states().contains("Started"));
        // The whole sequence of states is compared, so any added or reordered state breaks this
        // check.
        assertEquals(Arrays.asList("FetchingConfigOrCache", "Configured", "FetchingWaterfall", "Started"), states());
    }

    @Test
    public void interstitialFetchShowDismissRefreshAndStopFetching() {
        start();
        sdk.fetchInterstitial2();
        // The AdMob item's unit doesn't fill; the walk goes on to IronSource.
        awaitEvent("interstitial fetched li-int-ironsource");
        assertTrue(sdk.canShowInterstitial2());
        sdk.showInterstitial2();
        awaitEvent("interstitial dismissed li-int-ironsource");
        assertEquals(Arrays.asList("interstitial fetched li-int-ironsource", "interstitial shown li-int-ironsource",
                "interstitial dismissed li-int-ironsource"), events.list.subList(0, 3));
        // The consumed item is named in a refresh request, and the slot fills again.
        awaitRequest("app/waterfall/batch_get", 2);
        // A refresh request carries the sid of the line item just consumed as latestLineItemSid.
        assertEquals("[{\"sid\":\"wf-interstitial\",\"latestLineItemSid\":\"li-int-ironsource\"}]",
                server.requests("app/waterfall/batch_get").get(1).body.get("waterfalls").toString());
        // A second fetched event for the same item shows the slot refilled after the show.
        await("fetched again", () -> Collections.frequency(events.list, "interstitial fetched li-int-ironsource") == 2);
        // Stopping drops the loaded ad; a later fetch starts over with an initial request.
        sdk.stopFetching();
        assertFalse(sdk.canShowInterstitial2());
        sdk.showInterstitial2();
        // With the ad dropped, show fails at once instead of waiting for a fill.
        awaitEvent("interstitial showFailed: InterstitialWaterfall has no adapter <nil>");
        sdk.fetchInterstitial2();
        awaitRequest("app/waterfall/batch_get", 3);
        // The request made after the stop has no latestLineItemSid, so the slot started over.
        assertEquals("[{\"sid\":\"wf-interstitial\"}]", server.requests("app/waterfall/batch_get").get(2).body.get("waterfalls").toString());
        await("fetched after the stop", () -> Collections.frequency(events.list, "interstitial fetched li-int-ironsource") == 3);
    }

    @Test
    public void rewardedFetchShowRewardAndAuctionWinner() {
        start();
        sdk.fetchRewarded2();
        awaitEvent("rewarded fetched li-rew-facebook-rtb");
        assertTrue(sdk.canShowRewarded2());
        sdk.showRewarded2();
        awaitEvent("rewarded dismissed li-rew-facebook-rtb");
        assertEquals(Arrays.asList("rewarded fetched li-rew-facebook-rtb", "rewarded shown li-rew-facebook-rtb",
                "rewarded got li-rew-facebook-rtb", "rewarded dismissed li-rew-facebook-rtb"), events.list.subList(0, 4));
        // The RTB item filled first, so the server hears it won the waterfall's auction.
        awaitRequest("app/rtb/notify", 1);
        // The whole auction object is compared as a string, so field order and the numeric values
        // must match exactly.
        assertEquals("{\"sid\":\"auction-rew-51\",\"status\":1,\"winLineItemSid\":\"li-rew-facebook-rtb\",\"winCPM\":1000}",
                server.requests("app/rtb/notify").get(0).body.get("rtbAuction").toString());
    }

    @Test
    public void showWhileAnotherAdShowsFails() {
        start();
        sdk.fetchInterstitial2();
        sdk.fetchRewarded2();
        awaitEvent("interstitial fetched li-int-ironsource");
        awaitEvent("rewarded fetched li-rew-facebook-rtb");
        sdk.showInterstitial2();
        sdk.showRewarded2();
        // Matched on a substring because the stored event goes on with the item id after the
        // message.
        await("rewarded showFailed", () -> events.list.toString().contains("rewarded showFailed: Client tries to show `Rewarded` while showing of `Interstitial`"));
        awaitEvent("interstitial dismissed li-int-ironsource");
    }

    @Test
    public void bannerShowsAtPositionAndHides() {
        start();
        sdk.fetchBanner2();
        // Show is called before any fill; the shown event comes only once the banner waterfall has
        // an ad.
        sdk.showBanner(BannerPosition.TopCenter);
        // APS's bid for its slot stands first in the banner waterfall.
        awaitEvent("banner shown 320x50 li-ban-aps");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is taken as the last child added to the activity's content view.
        final RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        // TopCenter maps to top gravity combined with horizontal centering.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, overlay.getGravity());
        assertEquals(1, overlay.getChildCount());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        sdk.hideBanner();
        // The hide is applied asynchronously, so the test polls until the overlay's visibility
        // turns to GONE.
        await("banner hidden", () -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void shownBannerMovesToTheNewActivity() {
        start();
        sdk.fetchBanner2();
        sdk.showBanner(BannerPosition.TopCenter);
        awaitEvent("banner shown 320x50 li-ban-aps");
        Activity next = Robolectric.buildActivity(Application.class).setup().get();
        // Calling init2 again with the next activity rebinds the manager to it, and the banner
        // that is already shown follows it there.
        sdk.init2(CONFIG, next);
        sdk.showBanner(BannerPosition.BottomCenter);
        // A fixed 100 ms of main-looper time, enough for the move to run before the view tree is
        // inspected.
        run(100);
        ViewGroup content = next.findViewById(android.R.id.content);
        RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, overlay.getGravity());
        // The overlay's single child holds exactly one banner view, so the move didn't duplicate
        // it.
        assertEquals(1, ((ViewGroup) overlay.getChildAt(0)).getChildCount());
    }

    @Test
    public void bannerHiddenBeforeItsShowRunsStaysHidden() {
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count is taken before the show, so the overlay is the child at this index.
        int children = content.getChildCount();
        // In the background the show waits for the app's return, but the overlay is added at once.
        sdk.suspend();
        sdk.fetchBanner2();
        sdk.showBanner(BannerPosition.TopCenter);
        await("overlay", () -> content.getChildCount() > children);
        sdk.hideBanner();
        run(50);
        // The hide ran before the deferred show, and the overlay must stay GONE rather than be
        // shown later by that show.
        assertEquals(View.GONE, content.getChildAt(children).getVisibility());
    }

    @Test
    public void consentFollowsServerAndReachesIt() {
        start();
        // With the test server's answers, GDPR applies and consent starts as Granted.
        assertEquals(Boolean.TRUE, sdk.isGdprApplicable());
        assertEquals(UserGdprConsent.Granted, sdk.getGdprConsent());
        sdk.revokeGdprConsent2();
        assertEquals(UserGdprConsent.Denied, sdk.getGdprConsent());
        awaitRequest("app/deny_gdpr", 1);
        // The denial carries gdprConsent 2 inside the player object.
        assertEquals(2, server.requests("app/deny_gdpr").get(0).body.getAsJsonObject("player").get("gdprConsent").getAsInt());
        sdk.grantGdprConsent2();
        awaitRequest("app/grant_gdpr", 1);
        assertEquals(UserGdprConsent.Granted, sdk.getGdprConsent());
    }

    @Test
    public void revokeMadeWhileGrantIsInFlightIsDelivered() throws Exception {
        start();
        // Only denials go unanswered, so the grant completes while the revoke keeps retrying.
        server.setAnswering("app/deny_gdpr", false);
        sdk.grantGdprConsent2();
        sdk.revokeGdprConsent2();
        awaitRequest("app/grant_gdpr", 1);
        awaitRequest("app/deny_gdpr", 1);
        // Real time lets the revoke's retries pile up before the server starts answering again.
        Thread.sleep(300);
        int denied = server.requests("app/deny_gdpr").size();
        server.setAnswering("app/deny_gdpr", true);
        // The grant's answer doesn't count for the newer revoke, whose retry reaches the server.
        awaitRequest("app/deny_gdpr", denied + 1);
        await("delivered", () -> "Delivered".equals(deliveryStatus()));
    }

    @Test
    public void undeliveredConsentIsSentAtNextStart() throws Exception {
        start();
        // Every path goes unanswered, so the denial can't be delivered in this process.
        server.setAnswering(false);
        sdk.revokeGdprConsent2();
        awaitRequest("app/deny_gdpr", 1);
        // The pending denial is kept as ShouldRevoke in the config cache, where the next process
        // finds it.
        assertEquals("ShouldRevoke", deliveryStatus());
        // The next process, with the server back, sends the denial again and keeps it delivered.
        server.setAnswering(true);
        sdk = newProcess();
        start();
        await("delivered", () -> "Delivered".equals(deliveryStatus()));
        int sent = server.requests("app/deny_gdpr").size();
        // A third process checks that a delivered denial isn't sent again.
        sdk = newProcess();
        start();
        // A full second of clock gives any resend the chance to show up before the count is
        // compared.
        run(1000);
        assertEquals(sent, server.requests("app/deny_gdpr").size());
        assertEquals(UserGdprConsent.Denied, sdk.getGdprConsent());
    }

    /** What ServerFacade keeps of the last consent change's delivery. */
    private String deliveryStatus() {
        // Reads the cache section that belongs to ServerFacade, where the delivery status lives.
        return sdk.getServices().config.getCache().getForClass(ServerFacade.class).getString("gdprDeliveryStatus");
    }

    @Test
    public void startsFromCacheWhenServerDoesNotAnswer() throws Exception {
        start();
        sdk = newProcess();
        // The first process has already cached config and a waterfall; this process's server stays
        // silent.
        server.setAnswering(false);
        start();
        sdk.fetchInterstitial2();
        awaitEvent("interstitial fetched li-int-ironsource");
        // Hello went unanswered, so no waterfall was asked for: the walk ran on the cached one.
        assertEquals(1, server.requests("app/waterfall/batch_get").size());
        // Hello is retried while it goes unanswered.
        assertTrue(server.requests("app/hello").size() > 1);
        assertEquals(UserGdprConsent.Granted, sdk.getGdprConsent());
    }

    @Test
    public void getAdNetworksListsTheTenNetworks() {
        final List<PluginConfig> configs = new ArrayList<>();
        // Registered before start; the configs arrive only after start.
        sdk.getAdNetworks(new AdNetworksListener() {
            public void onSayMedPluginConfigs(List<PluginConfig> list) { configs.addAll(list); }
        });
        start();
        await("plugin configs", () -> !configs.isEmpty());
        Set<AdNetwork> networks = EnumSet.noneOf(AdNetwork.class);
        for (PluginConfig config : configs) networks.add(config.getPluginNetwork());
        assertEquals(10, configs.size());
        // Ten configs whose networks form exactly the set of all networks except Unknown, so each
        // network appears once.
        assertEquals(EnumSet.complementOf(EnumSet.of(AdNetwork.Unknown)), networks);
    }

    @Test
    public void logPluginHearsImpressions() {
        // Registered before start, so impressions from the first show reach it.
        sdk.addLogPlugin(events);
        start();
        sdk.fetchInterstitial2();
        awaitEvent("interstitial fetched li-int-ironsource");
        sdk.showInterstitial2();
        awaitEvent("interstitial dismissed li-int-ironsource");
        assertTrue(events.list.toString(), events.has("impression IronSource li-int-ironsource"));
    }

    @Test
    public void suspendFlushesReportsAndResumeGoesOn() throws Exception {
        start();
        sdk.fetchInterstitial2();
        awaitEvent("interstitial fetched li-int-ironsource");
        // Report requests counted before suspend, so flushed(before) shows only what suspend sent.
        int before = server.requests("app/report/track").size();
        sdk.suspend();
        // The flush goes out at once, with the clock standing still, so no timer sent it.
        for (long end = System.nanoTime() + 5_000_000_000L; !flushed(before).contains("\"lineitemSid\":\"li-int-ironsource\""); Thread.sleep(5)) {
            if (System.nanoTime() > end) fail("no flush on suspend: " + flushed(before));
        }
        sdk.resume();
        // Suspend and resume each appear as a report's customEventMessage.
        await("suspend and resume events", () -> reportMessages().containsAll(Arrays.asList("suspendEvent", "resumeEvent")));
        sdk.showInterstitial2();
        // After resume, the ad loaded before suspend can still be shown.
        awaitEvent("interstitial dismissed li-int-ironsource");
    }
}
