/*
 * Runs each network plugin end to end through the SDK, against a local MediationServer, using
 * SayMedManagerTest as the fixture. serves() starts the SDK with one waterfall for each requested
 * format, then fetches and shows each format in turn. It checks the listener events of the filling
 * line item and waits until the expected line item reports reach app/report/track. Separate tests
 * cover an RTB auction with and without a winner, and an APS bid that reorders its waterfall.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.MediationServer;
import unnamed.ConfigDefaults;

/**
 * Each network plugin serving its formats through the running SDK: the server's waterfall
 * "wf-<network>-<format>" holds the network's no-fill item, then a filling one. Also RTB and the
 * APS pre-bid.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

    /**
     * The fixture provides setup, SDK start, waits, the recorded listener events and the requests
     * the server received; its own setUp and tearDown run around every test here.
     */
    private final SayMedManagerTest host = new SayMedManagerTest();

    @Before
    public void setUp() throws Exception {
        host.setUp();
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /** Starts the SDK on the network's waterfalls, then fetches and shows each format in turn. */
    private void serves(String network, String... formats) {
        List<String> list = Arrays.asList(formats);
        // A format not in the list gets a null waterfall, so serves("fyber", "banner",
        // "interstitial") starts with no rewarded waterfall.
        host.start(new ConfigDefaults("app-1", list.contains("interstitial") ? "wf-" + network + "-interstitial" : null,
                list.contains("rewarded") ? "wf-" + network + "-rewarded" : null,
                list.contains("banner") ? "wf-" + network + "-banner" : null, null, null, 30000));
        List<String> reports = new ArrayList<>();
        for (String format : formats) {
            // Ids follow "li-<network>-<format>", with "-nofill" added for the item that doesn't
            // fill, so events and reports can be matched by their ending.
            String sid = "li-" + network + "-" + format;
            List<String> expected;
            if (format.equals("banner")) {
                // A banner waits only for the first event of the filling item, since there is no
                // dismissal to wait for.
                host.sdk.fetchBanner2();
                host.sdk.showBanner(BannerPosition.BottomCenter);
                host.await("banner shown", () -> events(sid).size() > 0);
                expected = Arrays.asList("banner shown 320x50 " + sid);
                reports.addAll(Arrays.asList(sid + " 101", sid + " 200"));
            } else {
                if (format.equals("interstitial")) host.sdk.fetchInterstitial2(); else host.sdk.fetchRewarded2();
                host.awaitEvent(format + " fetched " + sid);
                if (format.equals("interstitial")) host.sdk.showInterstitial2(); else host.sdk.showRewarded2();
                // Waiting for the dismissal means the whole show cycle, reward included, has been
                // delivered before the events are compared.
                host.awaitEvent(format + " dismissed " + sid);
                expected = format.equals("interstitial")
                        ? Arrays.asList("fetched", "shown", "dismissed") : Arrays.asList("fetched", "shown", "got", "dismissed");
                List<String> named = new ArrayList<>();
                // Events read "<format> <event> <sid>", as in "rewarded got li-unity-rewarded".
                for (String event : expected) named.add(format + " " + event + " " + sid);
                expected = named;
                // Full-screen formats expect 101, 200 and 201, rewarded adds 301, and a banner's
                // list stops at 200.
                reports.addAll(Arrays.asList(sid + " 101", sid + " 200", sid + " 201"));
                if (format.equals("rewarded")) reports.add(sid + " 301");
            }
            // The no-fill item was tried first and the walk went on; APS's unfilled slot got no bid
            // (RTB status 603), so it never entered the waterfall.
            assertEquals(expected, events(sid).subList(0, expected.size()));
            reports.add(sid + (network.equals("aps") ? "-nofill 603" : "-nofill 102"));
        }
        // Reports can arrive after the show, so the fixture waits on this condition; containsAll
        // ignores order and any extra reports.
        host.await("reports " + reports, () -> reports().containsAll(reports));
    }

    /** The listener callbacks for one line item, in order. */
    private List<String> events(String sid) {
        List<String> out = new ArrayList<>();
        // The loop runs over an array taken from the list rather than over the live list, so
        // appends made meanwhile don't disturb it.
        for (String event : host.events.list.toArray(new String[0])) {
            // A space plus the sid must end the event, so "li-x-interstitial" does not pick up
            // events of "li-x-interstitial-nofill".
            if (event.endsWith(" " + sid)) out.add(event);
        }
        return out;
    }

    /** The line item and RTB reports that reached app/report/track, as "<line item sid> <status>". */
    private List<String> reports() {
        List<String> out = new ArrayList<>();
        for (JsonObject report : reportBodies()) out.add(report.get("lineitemSid").getAsString() + " " + report.get("status").getAsInt());
        return out;
    }

    /** The first report named as reports() names it. */
    private JsonObject report(String name) {
        // This works because reports() and reportBodies() list the same bodies in the same order;
        // for a missing name indexOf gives -1 and get throws.
        return reportBodies().get(reports().indexOf(name));
    }

    private List<JsonObject> reportBodies() {
        List<JsonObject> out = new ArrayList<>();
        for (MediationServer.Request request : host.server.requests("app/report/track")) {
            for (JsonElement element : request.body.getAsJsonArray("reports")) {
                JsonObject report = element.getAsJsonObject();
                // Entries lacking a line item sid or a status are skipped in both lists, which
                // keeps their indexes aligned.
                if (report.has("lineitemSid") && report.has("status")) out.add(report);
            }
        }
        return out;
    }

    @Test
    public void adMob() {
        serves("admob", "banner", "interstitial", "rewarded");
    }

    @Test
    public void appLovin() {
        serves("applovin", "banner", "interstitial", "rewarded");
    }

    @Test
    public void aps() {
        serves("aps", "banner", "interstitial");
    }

    @Test
    public void facebook() {
        serves("facebook", "banner", "interstitial", "rewarded");
    }

    @Test
    public void fyber() {
        serves("fyber", "banner", "interstitial");
    }

    @Test
    public void inMobi() {
        serves("inmobi", "banner", "interstitial");
    }

    @Test
    public void ironSource() {
        serves("ironsource", "interstitial", "rewarded");
    }

    @Test
    public void sayPromo() {
        serves("saypromo", "interstitial", "rewarded");
        // SayPromo's init calls no SDK. Run inline on the SDK thread, its success is delivered
        // there at once, so logged before PluginInitializer's own dispatch log.
        List<String> log = new ArrayList<>();
        // Millisecond counts become "N ms" so that messages can be compared as fixed strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SayMed")) log.add(item.msg.replaceAll("\\d+ ms", "N ms"));
        int delivered = log.indexOf("Initialization of SayPromo took N ms");
        // indexOf gives -1 for a missing message: delivered >= 0 requires the first, and a missing
        // dispatch log makes delivered < -1 fail.
        assertTrue(log.toString(), delivered >= 0 && delivered < log.indexOf("Initialization of SayPromo took N ms on MedThread"));
        // Each filled ad's download went through AdDownloadReporter to the SDK's reporters.
        List<String> downloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SayPromo")) downloads.add(item.msg.replaceAll("\\d+ ms", "N ms"));
        assertTrue(downloads.toString(), downloads.containsAll(Arrays.asList(
                "Interstitial AdVideoType downloaded in N ms", "Rewarded AdVideoType downloaded in N ms")));
    }

    @Test
    public void unity() {
        serves("unity", "banner", "interstitial", "rewarded");
    }

    @Test
    public void vungle() {
        serves("vungle", "banner", "interstitial", "rewarded");
    }

    @Test
    public void rtbTokensAuctionWinnerAndNoWinner() {
        // Starts with RTB interstitial and rewarded waterfalls and no banner.
        host.start(new ConfigDefaults("app-1", "wf-rtb-interstitial", "wf-rtb-rewarded", null, null, null, 30000));
        // The first app/rtb/hello request carries the collected bidder tokens; one token key must
        // exist, and another token's value must start with the expected app prefix.
        JsonObject tokens = host.server.requests("app/rtb/hello").get(0).body.getAsJsonObject("rtb");
        assertTrue(tokens.toString(), tokens.has("facebookBidderToken") && tokens.get("ISBiddingData").getAsString().startsWith("ironsource-app-9b2e:"));
        // The waterfall's RTB item loads the bid's markup and wins the auction.
        host.sdk.fetchInterstitial2();
        host.awaitEvent("interstitial fetched li-ironsource-rtb");
        host.sdk.showInterstitial2();
        host.awaitEvent("interstitial dismissed li-ironsource-rtb");
        host.awaitRequest("app/rtb/notify", 1);
        // The notice is compared as exact JSON text, so field order and the CPM value 500 must
        // match.
        assertEquals("{\"sid\":\"auction-int-rtb\",\"status\":1,\"winLineItemSid\":\"li-ironsource-rtb\",\"winCPM\":500}",
                host.server.requests("app/rtb/notify").get(0).body.get("rtbAuction").toString());
        // The rewarded waterfall's only item, an RTB bid, doesn't fill: nobody won that auction.
        host.sdk.fetchRewarded2();
        // No fetched event is awaited here, only the second notice, with status 2 and no winner
        // fields.
        host.awaitRequest("app/rtb/notify", 2);
        assertEquals("{\"sid\":\"auction-rew-rtb\",\"status\":2}", host.server.requests("app/rtb/notify").get(1).body.get("rtbAuction").toString());
        // Both of the winning item's reports and the no-fill item's 102 must reach the server.
        host.await("reports", () -> reports().containsAll(Arrays.asList("li-ironsource-rtb 101", "li-ironsource-rtb 201", "li-facebook-rtb-nofill 102")));
    }

    @Test
    public void apsBidPutsItsItemAtItsPriceAndItShows() {
        host.start(new ConfigDefaults("app-1", "wf-aps-prebid", null, null, null, null, 30000));
        host.sdk.fetchInterstitial2();
        // The server ranks the APS item last (cpm 10); its bid (2.00, cpm 200) puts it before AdMob's (180).
        host.awaitEvent("interstitial fetched li-aps-interstitial");
        host.sdk.showInterstitial2();
        host.awaitEvent("interstitial dismissed li-aps-interstitial");
        // The first three events overall must belong to the APS item, so no other item was fetched
        // or shown before it.
        assertEquals(Arrays.asList("interstitial fetched li-aps-interstitial", "interstitial shown li-aps-interstitial",
                "interstitial dismissed li-aps-interstitial"), host.events.list.subList(0, 3));
        // The bid's attempt and fill reach the server through RtbReportTracker, the line item's at the bid price.
        host.await("reports", () -> reports().containsAll(Arrays.asList("li-aps-interstitial 600", "li-aps-interstitial 601", "li-aps-interstitial 201")));
        // report() finds the first 101 entry of the item, whose cpm and precision come from the
        // bid.
        JsonObject filled = report("li-aps-interstitial 101");
        assertEquals(200, filled.get("cpm").getAsInt());
        assertEquals("exact", filled.get("precision").getAsString());
    }
}
