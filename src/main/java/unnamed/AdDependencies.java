/*
 * Bundles seven shared services into one holder that the network factories receive, for example
 * InitAdapterFactory.create and InterstitialAdapterFactory.create.
 */
package unnamed;

public final class AdDependencies {
    public final ConnectivityMonitor connectivity;
    public final Lifecycle lifecycle;
    public final PrivacyManager privacy;
    public final ActivityProvider contextReference;
    public final ServerLog log;
    public final ThreadHandler handler;
    public final MainHandler mainHandler;

    /**
     * Arguments are positional and ordered differently from the fields, so callers must pass log
     * fifth, lifecycle sixth and connectivity last.
     */
    public AdDependencies(PrivacyManager privacy, ActivityProvider contextReference, ThreadHandler handler, MainHandler mainHandler, ServerLog log, Lifecycle lifecycle, ConnectivityMonitor connectivity) {
        this.privacy = privacy;
        this.contextReference = contextReference;
        this.handler = handler;
        this.mainHandler = mainHandler;
        this.log = log;
        this.lifecycle = lifecycle;
        this.connectivity = connectivity;
    }
}
