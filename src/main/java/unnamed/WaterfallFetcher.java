/*
 * Starts, restarts or resumes the walk of one waterfall for an ad unit. fetch waits for
 * services.config to provide the waterfall, checks that it is present, non-empty and of the unit's
 * ad type, then starts a WaterfallWalker. The walker field persists between fetch calls, so a
 * later fetch can replace it with a walker on new data that inherits its position, or resume it.
 * stopFetching resets the unit and drops the walker.
 */
package unnamed;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;
import by.pellevan.med.mediation.WaterfallData;

public final class WaterfallFetcher {
    private final String waterfallId;
    private final AdUnit adUnit;
    private final SdkContext services;
    private final AdEventBus eventBus;
    private WaterfallWalker walker;

    public WaterfallFetcher(@NonNull String waterfallId, AdUnit adUnit, AdEventBus eventBus, SdkContext services) {
        this.waterfallId = waterfallId;
        this.adUnit = adUnit;
        this.services = services;
        this.eventBus = eventBus;
    }

    public String getWaterfallId() { return waterfallId; }

    public void fetch() {
        services.config.runWithFreshWaterfall(this.waterfallId, new Runnable() {
            @Override
            public void run() {
                // A busy unit already has a fetch in flight, so this run ends without emitting any
                // event.
                if (adUnit.isBusy()) { MedLogger.log(LogLevel.Info, "Already fetching ads"); return; }

                WaterfallData waterfall = services.config.getWaterfallDataForId(waterfallId);
                String errorMessage = null;
                int errorCode = 0;

                if (waterfall == null) {
                    errorCode = ErrorCodes.WATERFALL_MISSING_CONFIG;
                    errorMessage = String.format("Can't fetch waterfall %s. Waterfall is null", waterfallId);
                } else if (waterfall.isEmpty()) {
                    errorCode = ErrorCodes.WATERFALL_EMPTY;
                    errorMessage = String.format("Can't fetch waterfall %s. Waterfall is empty", waterfallId);
                } else if (waterfall.getAdType() != adUnit.getAdType()) {
                    errorCode = ErrorCodes.WATERFALL_ADTYPE_MISMATCH;
                    errorMessage = String.format("Can't fetch waterfall %s. AdType %s is required by Handler," +
                            " but waterfall has AdType %s", waterfallId, adUnit.getAdType().toString(), waterfall.getAdType().toString());
                }

                // On the first fetch a bad config is reported to listeners as a waterfall failure.
                // Once a walker exists, a bad config is only logged to the server and the old
                // walker resumes on its previous data. A valid config gets a fresh walker that
                // takes its position from the old one.
                if (walker == null) {
                    if (errorCode != 0) {
                        eventBus.emitWaterfallFailed(waterfallId, errorCode, errorMessage);
                        return;
                    } else {
                        walker = new WaterfallWalker(waterfall, adUnit, eventBus, services);
                    }
                } else {
                    if (errorCode != 0) {
                        services.serverLog.logError(errorCode, errorMessage);
                        walker.resume();
                    } else {
                        WaterfallWalker freshWalker = new WaterfallWalker(waterfall, adUnit, eventBus, services);
                        freshWalker.transferFrom(walker);
                        // The fresh walker registered on the bus in its constructor; stop
                        // unregisters the old one so only one walker reacts to item events.
                        walker.stop();
                        walker = freshWalker;
                    }
                }

                walker.start();
            }
        });
    }

    public void stopFetching() {
        // The unit is reset even when there is no walker to stop.
        adUnit.reset();
        if (walker == null) { return; }
        walker.stop();
        walker = null;
    }
}
