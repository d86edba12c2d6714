/*
 * Maps each ad network to the module of factories and shared config that its plugin registers, and
 * builds network adapters per line item from that module. The map is filled once in the static
 * initializer. The create methods look up the network, choose the RTB or plain factory by the line
 * item's flag, and return whatever that factory yields, which can be null. PluginInitializer walks
 * all modules to build initializers, and the version queries read each module's shared config.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final public class NetworkRegistry {
    public static class NetworkModule {
        /**
         * The constructor sets the config and the plain factories. withRtb and withMiddleware fill
         * in the rest, change this module and return it for chaining.
         */
        public NetworkModule(PluginConfig config, InitAdapter.InitAdapterFactory init, BannerAdapter.AdapterFactory banner, InterstitialNetworkAdapter.InterstitialAdapterFactory inter, RewardedNetwork.Factory rewarded) {
            sharedConfig = config;
            initFactory = init;
            bannerFactory = banner;
            interFactory = inter;
            rewardedFactory = rewarded;
        }

        public NetworkModule withRtb(RtbPlugin.RtbPluginFactory rtb, BannerAdapter.AdapterFactory rtbBanner, InterstitialNetworkAdapter.InterstitialAdapterFactory rtbInter, RewardedNetwork.Factory rtbRewarded) {
            rtbFactory = rtb;
            rtbInterFactory = rtbInter;
            rtbRewardedFactory = rtbRewarded;
            rtbBannerFactory = rtbBanner;

            return this;
        }

        public NetworkModule withMiddleware(WaterfallModifier.WaterfallModifierFactory middleware) {
            middlewareFactory = middleware;
            return this;
        }

        /**
         * Without withRtb these fields stay NONE, whose create returns null, so RTB line items on
         * this network get no adapter.
         */
        private RtbPlugin.RtbPluginFactory rtbFactory = RtbPlugin.NONE;

        private final PluginConfig sharedConfig;
        private final InitAdapter.InitAdapterFactory initFactory;

        private final BannerAdapter.AdapterFactory bannerFactory;

        private InterstitialNetworkAdapter.InterstitialAdapterFactory rtbInterFactory = InterstitialNetworkAdapter.NONE;
        private final InterstitialNetworkAdapter.InterstitialAdapterFactory interFactory;

        private RewardedNetwork.Factory rtbRewardedFactory = RewardedNetwork.NONE;
        private final RewardedNetwork.Factory rewardedFactory;
        private BannerAdapter.AdapterFactory rtbBannerFactory = BannerAdapter.NONE;
        private WaterfallModifier.WaterfallModifierFactory middlewareFactory = WaterfallModifier.NONE;

        public PluginConfig getSharedConfig() {
            return sharedConfig;
        }

        public InitAdapter.InitAdapterFactory getInitFactory() {
            return initFactory;
        }

        public InterstitialNetworkAdapter.InterstitialAdapterFactory getInterFactory() {
            return interFactory;
        }

        public RewardedNetwork.Factory getRewardedFactory() {
            return rewardedFactory;
        }

        public BannerAdapter.AdapterFactory getBannerFactory() {return bannerFactory;}

        public RtbPlugin.RtbPluginFactory getRtbFactory() {
            return rtbFactory;
        }

        public InterstitialNetworkAdapter.InterstitialAdapterFactory getRtbInterFactory() {
            return rtbInterFactory;
        }

        public RewardedNetwork.Factory getRtbRewardedFactory() {
            return rtbRewardedFactory;
        }

        public BannerAdapter.AdapterFactory getRtbBannerFactory() {
            return rtbBannerFactory;
        }

        public WaterfallModifier.WaterfallModifierFactory getMiddleware() {
            return middlewareFactory;
        }
    }

    /**
     * Keyed by the network in each module's shared config. Only the static initializer writes to
     * it, so after class loading it is only read.
     */
    private static final HashMap<AdNetwork, NetworkModule> networks = new HashMap<>();
    static {
        // Order matters only for duplicates: a later module with the same network replaces the
        // earlier one, so the map holds at most ten entries.
        registerNetwork(FacebookPlugin.register());
        registerNetwork(IronSourceBridge.register());
        registerNetwork(UnityPlugin.register());
        registerNetwork(AppLovinHelper.register());
        registerNetwork(AdMobUtils.register());
        registerNetwork(InMobiPlugin.register());
        registerNetwork(FyberPlugin.register());
        registerNetwork(VunglePlugin.register());
        registerNetwork(SayPromoPlugin.register());
        registerNetwork(ApsModule.register());
    }

    static Collection<NetworkModule> getAllModules() {
        // Returns the map's live values view, not a copy, in HashMap's unspecified order.
        return networks.values();
    }


    static BannerAdapter createBanner(LineItem lineItem, AdDependencies deps) {
        NetworkModule module = networks.get(lineItem.getNetwork());
        if (module == null) return null;

        // RTB line items use only the RTB factory, with no fallback to the plain factory when the
        // RTB one is NONE.
        if (lineItem.isRtbLineItem()) return module.getRtbBannerFactory().create(lineItem, deps);
        else return module.getBannerFactory().create(lineItem, deps);
    }

    static InterstitialNetworkAdapter createInterstitial(LineItem lineItem, AdDependencies deps) {
        NetworkModule module = networks.get(lineItem.getNetwork());
        if (module == null) return null;

        if (lineItem.isRtbLineItem()) return module.getRtbInterFactory().create(lineItem, deps);
        else return module.getInterFactory().create(lineItem, deps);
    }

    static RewardedNetwork createRewarded(LineItem lineItem, AdDependencies deps) {
        NetworkModule module = networks.get(lineItem.getNetwork());
        if (module == null) return null;

        if (lineItem.isRtbLineItem()) return module.getRtbRewardedFactory().create(lineItem, deps);
        else return module.getRewardedFactory().create(lineItem, deps);
    }

    private static void registerNetwork(NetworkModule module) {
        // The key comes from the config, so a module must report its network there to be found.
        networks.put(module.getSharedConfig().getPluginNetwork(), module);
    }

    public static int getPluginVersion(AdNetwork network) {
        NetworkModule rec = networks.get(network);

        // Returns 0 for a network with no module, which cannot be told apart from a module that
        // reports 0.
        return rec == null ? 0 : rec.getSharedConfig().getPluginVersion();
    }

    public static String getNetworkSdkVersion(AdNetwork network) {
        NetworkModule rec = networks.get(network);

        return rec == null ? null : rec.getSharedConfig().getSdkVersion();
    }

    public static List<PluginConfig> getAdNetworksList(){
        ArrayList<PluginConfig> adNetworksList = new ArrayList<>();
        for ( NetworkModule module: NetworkRegistry.getAllModules()
        ) {
            // Builds a fresh list on each call; its order follows HashMap iteration and is
            // unspecified.
            adNetworksList.add(module.sharedConfig);

        }
        return adNetworksList;
    }

}
