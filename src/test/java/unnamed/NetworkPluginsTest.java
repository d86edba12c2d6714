package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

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
import java.util.EnumSet;
import java.util.List;

/**
 * The InMobi, IronSource, SayPromo, Unity and Vungle plugins as the registry hands them out, with
 * the SDK's own services, against the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPluginsTest {

    private AdDependencies deps;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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

    private void init(AdNetwork network) {
        InitAdapter adapter = null;
        for (NetworkRegistry.NetworkModule module : NetworkRegistry.getAllAdapters())
            if (module.getSharedConfig().getPluginNetwork() == network)
                adapter = module.getInitFactory().create(deps);
        JsonObject params = new JsonObject();
        params.addProperty("appId", "app1");
        adapter.init(params, new InitAdapter.InitCallback2() {
            @Override
            public void onInitialized() {
                events.add("init");
            }

            @Override
            public void onError(int code, String message, Throwable e) {
                events.add("initError " + code);
            }
        });
        idle();
    }

    private static LineItem item(AdType type, AdNetwork network, String placementId) {
        return new LineItem("sid", "wf", type, network, placementId, 100, "exact", new JsonObject(), new JsonObject());
    }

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

    private final InterstitialNetworkAdapter.InterstitialListener interstitialListener = new InterstitialNetworkAdapter.InterstitialListener() {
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

    @Test
    public void registryHoldsAllTenNetworksWithTheirSdkVersions() {
        EnumSet<AdNetwork> registered = EnumSet.noneOf(AdNetwork.class);
        for (PluginConfig config : NetworkRegistry.getAdNetworksList()) {
            registered.add(config.getPluginNetwork());
            assertNotNull(config.getPluginNetwork().toString(), NetworkRegistry.getNetworkSdkVersion(config.getPluginNetwork()));
        }
        assertEquals(EnumSet.complementOf(EnumSet.of(AdNetwork.Unknown)), registered);
    }

    @Test
    public void interstitialsInitFetchAndShow() {
        String[][] cases = {{"InMobi", "1234"}, {"IronSource", "is-inter"}, {"SayPromo", "sp-inter"},
                {"UnityAds", "u-inter"}, {"Vungle", "v-inter"}};
        for (String[] c : cases) {
            events.clear();
            AdNetwork network = AdNetwork.valueOf(c[0]);
            init(network);
            InterstitialNetworkAdapter ad = NetworkRegistry.createInterstitial(item(AdType.Interstitial, network, c[1]), deps);
            ad.fetch(fetchListener);
            idle();
            ad.show(interstitialListener);
            idle();
            assertEquals(c[0], Arrays.asList("init", "ready", "requested", "started", "dismissed"), events);
        }
    }

    @Test
    public void rewardedInitFetchShowAndReward() {
        String[][] cases = {{"IronSource", "is-rew"}, {"SayPromo", "sp-rew"}, {"UnityAds", "u-rew"}, {"Vungle", "v-rew"}};
        for (String[] c : cases) {
            events.clear();
            AdNetwork network = AdNetwork.valueOf(c[0]);
            init(network);
            RewardedNetwork ad = NetworkRegistry.createRewarded(item(AdType.Rewarded, network, c[1]), deps);
            ad.fetch(fetchListener);
            idle();
            ad.show(rewardedCallback);
            idle();
            assertEquals(c[0], Arrays.asList("init", "ready", "requested", "started", "got", "dismissed"), events);
        }
    }

    @Test
    public void bannersFetchAndShowTheirView() {
        String[][] cases = {{"InMobi", "5678"}, {"UnityAds", "u-banner"}, {"Vungle", "v-banner"}};
        AdView2 adView = new AdView2() {
            @Override
            public void showAd(View ad, BannerSize bannerSize, AdShowListener callback) {
                callback.onShown(ad);
            }
        };
        BannerAdapter.AdapterCallback bannerCallback = new BannerAdapter.AdapterCallback() {
            public void bannerShown(int widthDp, int heightDp) { events.add("shown"); }
            public void bannerShowFailed(int code, String message) { events.add("showFailed " + code); }
            public void bannerClicked() { events.add("clicked"); }
        };
        for (String[] c : cases) {
            events.clear();
            AdNetwork network = AdNetwork.valueOf(c[0]);
            init(network);
            BannerAdapter ad = NetworkRegistry.createBanner(item(AdType.Banner, network, c[1]), deps);
            ad.fetch(fetchListener);
            idle();
            ad.show(adView, bannerCallback);
            idle();
            assertEquals(c[0], Arrays.asList("init", "ready", "shown"), events);
        }
    }

    @Test
    public void unfilledRequestsReachTheAdapterAsNoFill() {
        String[][] cases = {{"InMobi", "-1"}, {"IronSource", "is-nofill"}, {"SayPromo", "sp-nofill"},
                {"UnityAds", "u-nofill"}, {"Vungle", "v-nofill"}};
        for (String[] c : cases) {
            events.clear();
            AdNetwork network = AdNetwork.valueOf(c[0]);
            init(network);
            NetworkRegistry.createInterstitial(item(AdType.Interstitial, network, c[1]), deps).fetch(fetchListener);
            idle();
            assertEquals(c[0], Arrays.asList("init", "nofill"), events);
        }
    }

    @Test
    public void showWithoutALoadedAdFailsWithoutAskingTheSdk() {
        init(AdNetwork.UnityAds);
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
        shown.show(interstitialListener);
        // Another placement's load, made while the first interstitial is showing, is refused.
        NetworkRegistry.createInterstitial(item(AdType.Interstitial, AdNetwork.IronSource, "is-b"), deps).fetch(fetchListener);
        idle();
        assertEquals(Arrays.asList("init", "ready", "requested", "nofill", "started", "dismissed"), events);
    }
}
