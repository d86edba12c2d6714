/*
 * Wraps each network's RtbPlugin so a bid token can be requested as a future. getList builds the
 * adapters once, from every registered module that supplies a plugin. getToken either asks the
 * plugin at once or, when the plugin must wait for its network's init, returns a future that the
 * init callback later resolves or rejects.
 */
package unnamed;

import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.plugins.RtbPluginNotInitializedException;

import java.util.ArrayList;

public final class RtbAdapter {
    private final RtbPlugin rtbPlugin;
    private final SdkContext context;


    /**
     * Filled on the first getList call and reused after that; the context given then is the one
     * every adapter keeps, and later contexts are not used.
     */
    private static ArrayList<RtbAdapter> instances = null;

    public static ArrayList<RtbAdapter> getList(SdkContext context) {
        if (instances==null) {
            instances = new ArrayList<RtbAdapter>();
            for (NetworkRegistry.NetworkModule module : NetworkRegistry.getAllModules()) {
                RtbPlugin plugin = module.getRtbFactory().create(context.pluginDeps);
                if (plugin!=null) instances.add(new RtbAdapter(plugin, context));
            }
        }
        return instances;
    }

    private RtbAdapter(RtbPlugin rtbPlugin, SdkContext context) {
        this.rtbPlugin = rtbPlugin;
        this.context = context;
    }


    public Future<RtbToken> getToken() {
        if (rtbPlugin.getConfig().needWaitInitialized()) {
            final HandlerFuture<RtbToken> deferred = new HandlerFuture<RtbToken>(context.handler);
            context.initManager.runWhenInitFinished(getNetwork(), createTokenInitCallback(deferred));
            return deferred.getFuture();
        }

        try {
            return rtbPlugin.getToken();
        } catch (Exception e) {
            // A synchronous throw from the plugin becomes a rejected future, so callers only deal
            // with the future.
            return Futures.reject(e, context.handler);
        }
    }

    private InitManager.InitCallback createTokenInitCallback(final HandlerFuture<RtbToken> deferred) {
        return new InitManager.InitCallback() {
            @Override
            public void call(boolean initSuccessful) {
                try {
                    if (initSuccessful) {
                        // The plugin's token future settles the deferred either way: a value
                        // resolves it and a failure rejects it.
                        rtbPlugin.getToken().then(new Step<RtbToken, Void>() {
                            @Override
                            public Result<Void> map(RtbToken value) throws Exception {
                                deferred.resolve(value);
                                return noResult();
                            }

                            @Override
                            public Result<Void> recover(Exception reason) throws Exception {
                                deferred.reject(reason);
                                return noResult();
                            }
                        });
                    } else {
                        // A failed init rejects with an exception naming the network.
                        deferred.reject(new RtbPluginNotInitializedException(getNetwork()));
                    }
                } catch (Exception e) {
                    try {
                        deferred.reject(e);
                    } catch (AlreadyFinishedException e1) {
                        context.serverLog.logException(getNetwork(), e, "RtbAdapter.getToken");
                        context.serverLog.logException(getNetwork(), e1, "RtbAdapter.getToken.reject");
                    }
                }
            }
        };
    }


    public AdNetwork getNetwork() {
        return rtbPlugin.getConfig().getSharedConfig().getPluginNetwork();
    }
}
