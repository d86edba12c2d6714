/*
 * Starts ad network plugin initializers one at a time on the context handler, in up to three
 * waves. The first wave, started by init(), holds plugins needing no configuration. The second
 * follows each config update and adds plugins whose init config is present. The third runs after
 * start() and adds plugins held until app start. A per-network state map tracks Idle, Initing
 * (when queued) and Initialized or Error (from the listener). Callbacks parked by
 * runWhenInitFinished wait on that map until their network settles. Once started and
 * config-updated are both set and nothing is Initing, PluginInitializer.finish is called. It also
 * keeps per-network config re-fetches from overlapping.
 */
package by.pellevan.med.common;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import unnamed.AdNetwork;
import unnamed.MedLogger;
import unnamed.PluginInitializer;
import unnamed.SdkContext;
import unnamed.Step;

public final class InitManager {
    private final SdkContext components;

    private ArrayList<PluginInitializer> plugins;
    /**
     * The queue only grows. nextIndex marks the first entry not yet posted, so adding to the queue
     * later lets the next startNextInit pick up where the chain stopped.
     */
    private final ArrayList<PluginInitializer> initQueue = new ArrayList<PluginInitializer>();
    private int nextIndex = 0;

    private boolean started = false;
    private boolean configUpdated = false;

    private final HashMap<AdNetwork, PluginState> pluginStates = new HashMap<AdNetwork, PluginState>();
    private final HashMap<AdNetwork, ArrayList<InitCallback>> pendingCallbacks =
            new HashMap<AdNetwork, ArrayList<InitCallback>>();

    /**
     * queryingNetworks holds networks with a fetch in flight. fetchedNetworks holds those whose
     * fetch was answered by the server rather than by cache.
     */
    private final HashSet<AdNetwork> queryingNetworks = new HashSet<AdNetwork>();
    private final HashSet<AdNetwork> fetchedNetworks = new HashSet<AdNetwork>();

    private final PluginInitializer.InitListener pluginListener = new PluginInitializer.InitListener() {
        @Override
        public void onInitialized(PluginInitializer initializer) {
            // A repeated report of the same outcome is ignored. Its callbacks were already drained
            // on the first report.
            if (getPluginState(initializer.getPluginNetwork()) == PluginState.Initialized) {
                return;
            }

            setPluginState(initializer, PluginState.Initialized);
            notifyCallbacks(initializer, true);
        }

        @Override
        public void onError(PluginInitializer initializer) {
            if (getPluginState(initializer.getPluginNetwork()) == PluginState.Error) {
                return;
            }

            setPluginState(initializer, PluginState.Error);
            notifyCallbacks(initializer, false);
        }
    };

    public InitManager(SdkContext components) {
        this.components = components;
    }

    public void init() {
        // This must run before onConfigUpdated or start, because both loop over plugins and would
        // throw on a null list.
        plugins = PluginInitializer.getList(components);
        queueInitialPlugins();
        startNextInit();
    }

    public void onConfigUpdated() {
        configUpdated = true;
        queueConfiguredPlugins();
        startNextInit();
    }

    /**
     * Plugins that need app start are held back until this call. If no config update has arrived
     * yet, they wait for onConfigUpdated. When every plugin already finished, init is finished here.
     */
    public void start() {
        if (started) return;

        started = true;

        // Without a config update yet, app-start plugins are picked up by the next
        // onConfigUpdated, since started is already true by then.
        if (configUpdated) {
            queueConfiguredPlugins();
            startNextInit();
            // No listener event may come if nothing is Initing, so finish has to be checked here.
            // Queued plugins are already marked Initing, which blocks this while any remain.
            if (noneIniting()) PluginInitializer.finish();
        }
    }

    public void runWhenInitFinished(AdNetwork network, InitCallback callback) {
        PluginState st = getPluginState(network);

        // Idle with no init config means nothing is queued for this network yet. The callback is
        // still parked below and fires only if a plugin for it later reports.
        if (st == PluginState.Idle && !components.config.hasInitConfig(network)) {
            MedLogger.log(
                    LogLevel.Warning,
                    String.format(
                            "InitManager.runWhenInitFinished(%s) is called with PluginState %s",
                            network.toString(),
                            st.toString()
                    )
            );
        }

        if (st == PluginState.Initialized) {
            callback.call(true);
        } else if (st == PluginState.Error) {
            callback.call(false);
        } else {
            ArrayList<InitCallback> callbacks = pendingCallbacks.get(network);
            if (callbacks == null) {
                callbacks = new ArrayList<InitCallback>();
                pendingCallbacks.put(network, callbacks);
            }

            // The same callback registered twice is stored once, compared by equals.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    /**
     * This has no effect once the network has settled, because notifyCallbacks has already removed
     * its list.
     */
    public void forget(AdNetwork network, InitCallback callback) {
        ArrayList<InitCallback> callbacks = pendingCallbacks.get(network);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    private void startNextInit() {
        // Each posted runnable initializes one plugin and then posts the next, so plugins start in
        // queue order, one per handler message. The chain stops at the end of the queue.
        if (nextIndex >= initQueue.size()) return;

        final PluginInitializer initializer = initQueue.get(nextIndex);
        // The index advances before posting, so a second call made before the runnable runs moves
        // to the next entry instead of reposting this one.
        nextIndex += 1;

        this.components.handler.post(new Runnable() {
            @Override
            public void run() {
                initializer.init(pluginListener);
                startNextInit();
            }
        });
    }

    private void notifyCallbacks(PluginInitializer initializer, boolean result) {
        ArrayList<InitCallback> callbacks = pendingCallbacks.get(initializer.getPluginNetwork());
        // The state is set before this method runs, and the list is removed before the calls. A
        // runWhenInitFinished made from inside a callback is therefore answered at once instead of
        // joining the dropped list.
        pendingCallbacks.remove(initializer.getPluginNetwork());

        if (callbacks != null && !callbacks.isEmpty()) {
            for (InitCallback callback : callbacks) {
                // A throwing callback is logged under its class name, and the remaining callbacks
                // still run.
                try {
                    callback.call(result);
                } catch (Exception e) {
                    this.components.serverLog.logException(e, callback.getClass().getSimpleName());
                }
            }
        }

        // finish can run from here on every settle that leaves nothing Initing once both flags are
        // set, not only on the last one.
        if (started && configUpdated && noneIniting()) {
            PluginInitializer.finish();
        }
    }

    private boolean noneIniting() {
        for (Map.Entry<AdNetwork, PluginState> entry : pluginStates.entrySet()) {
            if (entry.getValue() == PluginState.Initing) return false;
        }

        return true;
    }

    private void queueInitialPlugins() {
        for (PluginInitializer plugin : plugins) {
            // While start has not been called, plugins that need app start are skipped. start or a
            // later config update queues them.
            if (isAwaitingAppStart(plugin)) continue;

            if (!plugin.needsConfiguration()) {
                queueInit(plugin);
            }
        }
    }

    private void queueConfiguredPlugins() {
        for (PluginInitializer plugin : plugins) {
            if (isAwaitingAppStart(plugin)) continue;

            if (isConfigReady(plugin)) {
                queueInit(plugin);
            }
        }

        // This runs on every config update after start, so rtbManager.start may be called more
        // than once.
        if (started && configUpdated) {
            this.components.rtbManager.start();
        }
    }

    private void queueInit(PluginInitializer initializer) {
        // Both queue methods can select the same plugin. The contains check keeps it from being
        // queued, and so initialized, twice.
        if (!initQueue.contains(initializer)) {
            setPluginState(initializer, PluginState.Initing);
            initQueue.add(initializer);
        }
    }

    private boolean isAwaitingAppStart(PluginInitializer plugin) {
        return !started && plugin.needsAppStarted();
    }

    private boolean isConfigReady(PluginInitializer initializer) {
        return !initializer.needsConfiguration()
                || this.components.config.hasInitConfig(initializer.getPluginNetwork());
    }

    private void setPluginState(PluginInitializer initializer, PluginState state) {
        pluginStates.put(initializer.getPluginNetwork(), state);
    }

    public PluginState getPluginState(AdNetwork network) {
        PluginState state = pluginStates.get(network);
        // A network never queued or reported reads as Idle.
        if (state == null) {
            return PluginState.Idle;
        } else {
            return state;
        }
    }

    public void queryNewConfig(final AdNetwork network) {
        // No fetch starts if the config is already present, a fetch is in flight, or the server
        // has already answered for this network.
        if (this.components.config.hasInitConfig(network)
                || queryingNetworks.contains(network)
                || fetchedNetworks.contains(network)) return;

        queryingNetworks.add(network);

        this.components.server.fetchServerConfigs()
                .then(new Step<ServerFacade.FetchResult, Void>() {
                    @Override
                    public Result<Void> map(ServerFacade.FetchResult in) {
                        queryingNetworks.remove(network);
                        // Only a Server answer marks the network as fetched. A Cache answer or an
                        // error leaves it eligible for another query.
                        if (in == ServerFacade.FetchResult.Server) {
                            fetchedNetworks.add(network);
                        }

                        return successVoid();
                    }

                    @Override
                    public Result<Void> recover(Exception error) {
                        queryingNetworks.remove(network);
                        return successVoid();
                    }
                });
    }

    /**
     * Unlike queryNewConfig, this ignores in-flight fetches, so it can return true while a query
     * is running.
     */
    public boolean shouldQueryNewConfig(AdNetwork network) {
        return !this.components.config.hasInitConfig(network)
                && !fetchedNetworks.contains(network);
    }

    public enum PluginState {
        Idle, Initing, Error, Initialized
    }

    public interface InitCallback {
        void call(boolean success);
    }
}
