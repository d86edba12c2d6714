/*
 * Builds the SDK's shared services once in the constructor and exposes them as final fields. A
 * dedicated handler thread starts first, because both the event reporter and the background
 * handler use its looper. Order matters: the reporter exists before the server facade that takes
 * it, and the facade is then set back on the reporter. Consent, connectivity and plugin
 * dependencies are built after the handlers and trackers they take.
 */
package unnamed;

import android.os.HandlerThread;

import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.ServerFacade;

public final class SdkContext {
    public final ActivityProvider contextReference;

    private final HandlerThread handlerThread;
    public final EventReporter serverLog;
    public final MainHandler mainHandler;
    public final ThreadHandler handler;
    public final ServerFacade server;
    public final WaterfallMiddleware waterfallMiddleware;
    public final ConfigRepository config;
    public final GdprConsentManager privacy;
    public final ForegroundTracker lifecycle;
    public final ConnectivityMonitor connectivity;
    public final RtbManager rtbManager;
    public final AdDependencies pluginDeps;
    public final InitManager initManager;

    public SdkContext(ActivityProvider contextReference, AppContext appServerParams) {
        this.contextReference = contextReference;
        handlerThread = new HandlerThread("SayMedThread");
        // Must come before getLooper, which returns null for a thread that has not been started.
        handlerThread.start();
        serverLog = new EventReporter(handlerThread.getLooper());
        server = new ServerFacade(appServerParams, serverLog, this);
        serverLog.setServerFacade(server);
        mainHandler = new MainHandler(serverLog);
        handler = new ThreadHandler(handlerThread.getLooper(), serverLog);
        lifecycle = new ForegroundTracker(contextReference);
        waterfallMiddleware = new WaterfallMiddleware(this);
        config = new ConfigRepository(serverLog, waterfallMiddleware);
        initManager = new InitManager(this);
        privacy = new GdprConsentManager(config, serverLog, this);
        connectivity = new ConnectivityMonitor(handler, serverLog);
        rtbManager = new RtbManager(this);
        pluginDeps = new AdDependencies(
                privacy, contextReference, handler, mainHandler,
                serverLog, lifecycle, connectivity);
        lifecycle.addListener(privacy);
    }
}
