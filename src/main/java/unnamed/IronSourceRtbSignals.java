/*
 * Supplies IronSource bidding data as an RTB token, polling the SDK on the plugin handler until
 * data is available.
 */
package unnamed;

import com.ironsource.mediationsdk.IronSource;

import java.util.NoSuchElementException;

final class IronSourceRtbSignals implements RtbPlugin {

    static final RtbPluginFactory factory = new RtbPluginFactory() {
        @Override
        public RtbPlugin create(AdDependencies context) {
            return new IronSourceRtbSignals(context);
        }
    };

    private final RtbPluginConfig config;
    {
        // Built from the bridge's shared plugin config, so the RTB side and the bridge describe
        // the same plugin.
        config = new RtbPluginConfig.AdapterConfigBuilder(IronSourceBridge.pluginConfig).build();
    }

    @Override
    public RtbPluginConfig getConfig() {
        return config;
    }

    private final AdDependencies context;

    private IronSourceRtbSignals(AdDependencies context) {
        this.context = context;
    }

    @Override
    public Future<RtbToken> getToken() {
        // The future is resolved on context.handler. One runnable is posted, and it reposts itself
        // every 100 ms for as long as the SDK returns null or throws. The token is therefore
        // resolved on the first poll that yields data, wrapped as JSON under "ISBiddingData".
        final Deferred<RtbToken> deferred = new HandlerFuture<RtbToken>(context.handler);

        context.handler.post(new Runnable() {
            @Override
            public void run() {
                String biddingData = null;
                try {
                    biddingData = IronSource.getISDemandOnlyBiddingData();
                    if (biddingData != null)
                        deferred.resolve(new RtbToken.JsonRtbToken("ISBiddingData", biddingData));
                } catch (NoSuchElementException e) {
                    // retried below while no bidding data is available
                } catch (Exception e) {
                    context.log.logException(AdNetwork.IronSource, e, "IronSourceRtb.getToken");
                }

                if (biddingData == null)
                    context.handler.postDelayed(this, 100);
            }
        });

        return deferred.getFuture();
    }
}
