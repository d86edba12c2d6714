/*
 * Wires the RTB parts together: a session that collects tokens and sends the hello, an auction
 * tracker, and a listener on the ad event bus. init must run first, since the other methods use
 * the objects it creates. Token requests begin as soon as init builds the session, before start.
 */
package unnamed;

public class RtbManager {
    private final SdkContext services;
    private RtbAuctionTracker auctionTracker;
    private RtbLineItemListener lineItemListener;
    private RtbSession rtbSession;

    public RtbManager(SdkContext services) {
        this.services = services;
    }

    public void init(AdEventBus adEventBus) {
        rtbSession = new RtbSession(services);

        auctionTracker = new RtbAuctionTracker(services);

        lineItemListener = new RtbLineItemListener(services, auctionTracker);

        adEventBus.addListener(AdEventBus.PRIORITY_CALLBACK, lineItemListener);
    }

    public void start() {
        rtbSession.start();
    }

    public void setWaterfalls(WaterfallResponse waterfallResponse) {
        auctionTracker.registerAuctions(waterfallResponse);
    }

    public void runAfterRtbHello(Runnable r) {
        rtbSession.runWhenReady(r);
    }
}
