/*
 * Drives network plugins as NetworkRegistry builds them and checks the order of their callbacks on
 * error paths. setUp makes a live Robolectric activity and an SdkContext whose pluginDeps every
 * adapter receives. Each test first initialises one network through its module's init factory,
 * then creates adapters for line items and fetches or shows them. Every callback appends a word to
 * the shared events list. Callbacks arrive as the main looper runs, so idle() is called before the
 * list is compared with the expected sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import by.pellevan.med.AdType;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Error paths of the plugins as the registry hands them out, with the SDK's own services, against
 * the SDK stand-ins (their fills and shows run end to end in by.pellevan.med.NetworksTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPluginsTest {

    private AdDependencies deps;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle up to resumed and visible, so plugins
        // that need a live activity get one.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Always hands out the same activity, held strongly by this closure, so the weak reference
        // never clears during a test.
        ActivityProvider provider = new ActivityProvider() {
            @Override
            public WeakReference<Activity> getWeakActivity() {
                return new WeakReference<>(activity);
            }

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public Context getAppContext() {
                return activity.getApplicationContext();
            }
        };
        // An app key and a null player are enough to build the SDK's services; only pluginDeps is
        // kept from the SdkContext.
        deps = new SdkContext(provider, new AppContext() {
            @Override
            public String getAppKey() {
                return "app";
            }

            @Override
            public PlayerData getPlayer() {
                return null;
            }
        }).pluginDeps;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the module whose shared config names this network and initialises it with appId
     * "app1"; if several matched, the last one would be used.
     */
    private void init(AdNetwork network) {
        InitAdapter adapter = null;
        for (NetworkRegistry.NetworkModule module : NetworkRegistry.getAllModules())
            if (module.getSharedConfig().getPluginNetwork() == network)
                adapter = module.getInitFactory().create(deps);
        JsonObject params = new JsonObject();
        params.addProperty("appId", "app1");
        // Records "init" or "initError <code>", which is why every expected list starts with the
        // init outcome.
        adapter.init(params, new InitAdapter.Callback() {
            @Override
            public void onInitialized() {
                events.add("init");
            }

            @Override
            public void onError(int code, String message, Throwable e) {
                events.add("initError " + code);
            }
        });
        // Idling delivers the init callback before the test creates adapters.
        idle();
    }

    private static LineItem item(AdType type, AdNetwork network, String placementId) {
        // Fixed ids, price 100 and empty JSON settings; only the ad type, network and placement
        // vary between tests.
        return new LineItem("sid", "wf", type, network, placementId, 100, "exact", new JsonObject(), new JsonObject());
    }

    /**
     * One fetch listener for all adapters in a test, so events from different fetches interleave
     * in the same list.
     */
    private final ItemListener fetchListener = new ItemListener() {
        @Override
        public void itemReady() {
            events.add("ready");
        }

        @Override
        public void itemFailed(int errorCode, String errorMessage) {
            events.add("failed " + errorCode);
        }

        @Override
        public void itemExpired() {
            events.add("expired");
        }

        @Override
        public void itemNoFill() {
            events.add("nofill");
        }
    };

    private final InterstitialNetworkAdapter.InterstitialCallback interstitialListener = new InterstitialNetworkAdapter.InterstitialCallback() {
        public void interstitialShowRequested() { events.add("requested"); }
        public void interstitialShowStarted() { events.add("started"); }
        public void interstitialClicked() { events.add("clicked"); }
        public void interstitialDismissed() { events.add("dismissed"); }
        public void interstitialShowFailed(int error, String message) { events.add("showFailed " + error); }
    };

    private final RewardedNetwork.RewardedCallback rewardedCallback = new RewardedNetwork.RewardedCallback() {
        public void rewardedShowRequested() { events.add("requested"); }
        public void rewardedShowStarted() { events.add("started"); }
        public void rewardedClicked() { events.add("clicked"); }
        public void rewardedGot() { events.add("got"); }
        public void rewardedDismissed() { events.add("dismissed"); }
        public void rewardedShowFailed(int reason, String message) { events.add("showFailed " + reason); }
    };

    private final BannerAdapter.AdapterCallback bannerCallback = new BannerAdapter.AdapterCallback() {
        public void bannerShown(int width, int height) { events.add("shown"); }
        public void bannerShowFailed(int code, String message) { events.add("showFailed " + code); }
        public void bannerClicked() { events.add("clicked"); }
    };

    @Test
    public void bannerDestroyedUnshownLeavesItsLoadToTheNextAdapter() {
        // Each pair is an AdNetwork constant name and its placement; InMobi's placement is
        // numeric, since a non-numeric one makes an InMobi fetch fail (see the interstitial test).
        String[][] banners = {{"AdMob", "admob-banner-1"}, {"AppLovin", "applovin-banner-1"}, {"APS", "aps-banner-1"},
                {"Facebook", "facebook-banner-1"}, {"Fyber", "fyber-banner-1"}, {"InMobi", "1600000000123"}, {"UnityAds", "unity-banner-1"}};
        List<String> expected = new ArrayList<>();
        for (String[] banner : banners) {
            AdNetwork network = AdNetwork.valueOf(banner[0]);
            init(network);
            LineItem item = item(AdType.Banner, network, banner[1]);
            BannerAdapter fetched = NetworkRegistry.createBanner(item, deps);
            fetched.fetch(fetchListener);
            // Destroyed before its load ran, then again once loaded, never shown.
            ((AdViewContainer.AdShowListener) fetched).destroy();
            // The first destroy does not stop the fetch from reporting ready here, and the second
            // destroys a loaded banner that was never shown.
            idle();
            ((AdViewContainer.AdShowListener) fetched).destroy();
            // APS loads only a bid's render, which this item lacks.
            if (network == AdNetwork.APS) {
                // The fetch fails with code 100, so no second adapter is made and nothing is
                // shown.
                expected.addAll(Arrays.asList("init", "failed 100"));
                continue;
            }
            // A new adapter for the same item shows with no fetch of its own and still renders, so
            // the ad loaded for the destroyed one was left for it.
            NetworkRegistry.createBanner(item, deps).show((ad, size, listener) -> events.add("showAd"), bannerCallback);
            idle();
            expected.addAll(Arrays.asList("init", "ready", "showAd"));
        }
        // events accumulates over all seven networks, so the expected list is built in the same
        // order, each network's init first.
        assertEquals(expected, events);
    }

    @Test
    public void inMobiInterstitialWithANonNumericPlacementFails() {
        init(AdNetwork.InMobi);
        // A non-numeric InMobi placement makes the fetch fail with code 100, the same code the APS
        // banner uses above.
        NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.InMobi, "inmobi-int"), deps).fetch(fetchListener);
        idle();
        assertEquals(Arrays.asList("init", "failed 100"), events);
    }

    @Test
    public void sayPromoFillForAnotherPlacementIsNotThisFetchsFill() {
        init(AdNetwork.SayPromo);
        // The SDK tells its one listener per format, the last fetch's, of the first fetch's fill too.
        NetworkRegistry.createRewarded(item(AdType.Rewarded, AdNetwork.SayPromo, "sp-rew"), deps).fetch(fetchListener);
        NetworkRegistry.createRewarded(item(AdType.Rewarded, AdNetwork.SayPromo, "sp-rew-nofill"), deps).fetch(fetchListener);
        NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.SayPromo, "sp-int"), deps).fetch(fetchListener);
        NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.SayPromo, "sp-int-nofill"), deps).fetch(fetchListener);
        idle();
        // Neither filling placement reports ready: each fetch reacts only to its own placement,
        // and the two nofill placements each report nofill.
        assertEquals(Arrays.asList("init", "nofill", "nofill"), events);
    }

    @Test
    public void showWithoutALoadedAdFailsWithoutAskingTheSdk() {
        init(AdNetwork.UnityAds);
        // Showing with nothing loaded fails at once with -888, and no "requested" comes before it.
        NetworkRegistry.createRewarded(item(AdType.Rewarded, AdNetwork.UnityAds, "u-unloaded"), deps).show(rewardedCallback);
        idle();
        assertEquals(Arrays.asList("init", "showFailed -888"), events);
    }

    @Test
    public void ironSourceRefusesALoadOfTheFormatBeingShown() {
        init(AdNetwork.IronSource);
        InterstitialNetworkAdapter shown = NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.IronSource, "is-a"), deps);
        shown.fetch(fetchListener);
        idle();
        // show reports "requested" right away; the refused load's nofill lands before "started"
        // and "dismissed", so the refusal happens while the show is in progress.
        shown.show(interstitialListener);
        // Another placement's load, made while the first interstitial is showing, is refused.
        NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.IronSource, "is-b"), deps).fetch(fetchListener);
        idle();
        assertEquals(Arrays.asList("init", "ready", "requested", "nofill", "started", "dismissed"), events);
    }

    @Test
    public void ironSourceRefusedShowsLeaveTheShowInProgressGuarded() {
        init(AdNetwork.IronSource);
        InterstitialNetworkAdapter shown = NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.IronSource, "is-a"), deps);
        InterstitialNetworkAdapter second = NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.IronSource, "is-b"), deps);
        RewardedNetwork rewarded = NetworkRegistry.createRewarded(item(AdType.Rewarded, AdNetwork.IronSource, "is-r"), deps);
        shown.fetch(fetchListener);
        second.fetch(fetchListener);
        rewarded.fetch(fetchListener);
        idle();
        shown.show(interstitialListener);
        // Each refused show still reports "requested", then showFailed -900, all before the first
        // show's "started".
        second.show(interstitialListener);
        rewarded.show(rewardedCallback);
        // Still showing the first: a load made now is refused too.
        NetworkRegistry.createRewarded(item(AdType.Rewarded, AdNetwork.IronSource, "is-r2"), deps).fetch(fetchListener);
        idle();
        // Only the first show starts and is dismissed; the refused shows left its in-progress
        // state in place, as the refused is-r2 load proves.
        assertEquals(Arrays.asList("init", "ready", "ready", "ready", "requested", "requested", "showFailed -900",
                "requested", "showFailed -900", "nofill", "started", "dismissed"), events);
    }
}
