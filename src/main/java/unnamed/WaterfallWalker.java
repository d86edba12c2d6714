/*
 * Walks the line items of one waterfall, asking the ad unit to fetch one item at a time. The
 * constructor registers the walker on the event bus at finalize priority, and an error or no-fill
 * event for the current item moves it to the next item. advance either wraps or ends the walk,
 * depending on the suspend type. fail emits a no-fill waterfall failure and resets the position.
 * transferFrom and resume set the starting position according to the resume type, and stop
 * unregisters the walker.
 */
package unnamed;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.mediation.WalkStrategy;
import by.pellevan.med.mediation.WaterfallData;

class WaterfallWalker extends AdEventBus.AdEventListener {
    private final WaterfallData waterfall;
    private final AdUnit adUnit;
    private final AdEventBus eventBus;
    private final SdkContext sdk;
    /**
     * lineIndex is the item being tried. startIndex is where the current walk began; advance uses
     * it to detect a full circle.
     */
    private int lineIndex = 0;
    private int startIndex = 0;
    /**
     * Set when a walk ends in failure. A successor's transferFrom reads it to start from the top
     * instead of copying this walker's position.
     */
    private boolean resumed = false;

    WaterfallWalker(WaterfallData waterfall, AdUnit adUnit, AdEventBus eventBus, SdkContext sdk) {
        if (waterfall == null) { throw new IllegalArgumentException("Waterfall is null"); }
        if (waterfall.isEmpty()) { throw new IllegalArgumentException("Waterfall is empty"); }

        this.waterfall = waterfall;
        this.adUnit = adUnit;
        this.eventBus = eventBus;
        this.sdk = sdk;
        this.eventBus.addListener(AdEventBus.PRIORITY_FINALIZE, this);
    }

    void start() {
        // Recording startIndex here means a full-circle walk ends after one lap counted from this
        // point.
        if (this.adUnit.isBusy()) { MedLogger.log(LogLevel.Warning, "Waterfall is in progress"); return; }
        this.startIndex = this.lineIndex;
        attemptCurrent();
    }

    void stop() {
        this.eventBus.removeListener(this);
    }

    /**
     * Example with 3 items and start 1 under FullCircle: index 1 fails, then 2, then 3 wraps to 0,
     * then reaching 1 fails the walk. Under Bottom, reaching index 3 fails at once. Any other
     * suspend type wraps to 0 and does not end the walk here.
     */
    private void advance() {
        lineIndex++;
        if (lineIndex >= waterfall.size()) {
            WalkStrategy.SuspendType suspendType = waterfall.getWalkStrategy().getSuspendType();
            if (suspendType == WalkStrategy.SuspendType.Bottom) {
                fail();
                return;
            } else {
                lineIndex = 0;
            }
        }
        if (lineIndex == startIndex && waterfall.getWalkStrategy().getSuspendType() == WalkStrategy.SuspendType.FullCircle) {
            fail();
            return;
        }
        attemptCurrent();
    }

    private void fail() {
        // Set before resetting so a later FromLatestItem transfer starts from the top.
        resumed = true;
        resetPosition();
        eventBus.emitWaterfallFailed(waterfall.getId(), ErrorCodes.WATERFALL_NOFILL, String.format("Waterfall %s is over and no ads found", waterfall.getId()));
    }

    /**
     * Idle plugins either trigger a config query or log an error, and the item is skipped in both
     * cases; Error plugins are skipped too. Skips call advance directly, so several skipped items
     * are handled within one call.
     */
    private void attemptCurrent() {
        LineItem item = waterfall.getLineItem(lineIndex);
        InitManager.PluginState pluginState = sdk.initManager.getPluginState(item.getNetwork());
        switch (pluginState) {
            case Idle:
                if (sdk.initManager.shouldQueryNewConfig(item.getNetwork())) {
                    sdk.initManager.queryNewConfig(item.getNetwork());
                } else {
                    sdk.serverLog.logError(item, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                            String.format("Plugin %s for lineitem %s is not initialized", item.getNetwork().toString(), item.getId()));
                }
                advance();
                break;
            case Error:
                MedLogger.log(LogLevel.Error, String.format("Can't fetch lineitem %s." +
                        " Plugin %s is in erroneous state", item.getId(), item.getNetwork().toString()));
                advance();
                break;
            case Initing: case Initialized:
                if (DebugOverrides.shouldSkipLineItem(item)) { advance(); break; }
                fetch(item);
                break;
            default:
                throw new IllegalStateException(String.format("Unknown state %s of plugin %s", pluginState.toString(),
                        item.getNetwork().toString()));
        }
    }

    private void fetch(LineItem item) {
        adUnit.fetch(item);
    }

    @Nullable
    private LineItem currentLineItem() {
        if (lineIndex < 0 || lineIndex >= this.waterfall.size()) { return null; }
        return waterfall.getLineItem(lineIndex);
    }

    @Override
    public void onItemError(LineItem lineItem, int code, String message) {
        // Items are matched by id, so events for other items, such as those from a replaced
        // walker's fetch, are ignored.
        if (isCurrentItem(lineItem)) { advance(); }
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        if (isCurrentItem(lineItem)) { advance(); }
    }

    private boolean isCurrentItem(LineItem lineItem) {
        LineItem current = currentLineItem();
        return current != null && lineItem.getId().equals(current.getId());
    }

    /**
     * FromLatestItem copies the other walker's current item by id, unless that walker ended in
     * failure. FromSpecificItem seeks the configured id, and an id that is not found falls back to
     * the top.
     */
    void transferFrom(WaterfallWalker other) {
        resumed = false;
        WalkStrategy walkStrategy = this.waterfall.getWalkStrategy();
        switch (walkStrategy.getResumeType()) {
            case FromLatestItem:
                if (other.wasResumed()) {
                    resetPosition();
                } else {
                    copyPositionFrom(other);
                }
                break;
            case FromTopItem:
                resetPosition();
                break;
            case FromSpecificItem:
                seekToItem(walkStrategy.getFromItemId());
                break;
            default:
                sdk.serverLog.logError(ErrorCodes.UNKNOWN_ENUM_VALUE,
                        String.format("Unknown ResumeType %s", walkStrategy.getResumeType().toString()));
                resetPosition();
        }
    }

    /**
     * Runs on the same data. FromSpecificItem restarts from the top only when the configured item
     * is the first one; otherwise the current index is kept.
     */
    void resume() {
        resumed = false;
        WalkStrategy walkStrategy = this.waterfall.getWalkStrategy();
        switch (walkStrategy.getResumeType()) {
            case FromLatestItem:
                keepCurrentIndex();
                break;
            case FromTopItem:
                resetPosition();
                break;
            case FromSpecificItem:
                if (this.waterfall.getLineItem(0).getId().equals(walkStrategy.getFromItemId())) {
                    resetPosition();
                } else {
                    keepCurrentIndex();
                }
                break;
            default:
                sdk.serverLog.logError(ErrorCodes.UNKNOWN_ENUM_VALUE,
                        String.format("Unknown ResumeType %s", walkStrategy.getResumeType().toString()));
                resetPosition();
        }
    }

    private void keepCurrentIndex() {
        // Wraps an index that is out of range back to 0 before it becomes the new start.
        if (lineIndex >= waterfall.size()) { lineIndex = 0; }
        startIndex = lineIndex;
    }

    private void seekToItem(String itemId) {
        for (int i = 0; i < this.waterfall.size(); ++i) {
            LineItem candidate = this.waterfall.getLineItem(i);
            if (candidate.getId().equals(itemId)) {
                lineIndex = i;
                startIndex = i;
                return;
            }
        }
        resetPosition();
    }

    /**
     * The position is copied by item id rather than by index, so it maps onto the new waterfall's
     * order. Null, or an id that is not found, means the top.
     */
    private void copyPositionFrom(WaterfallWalker other) {
        LineItem current = other.currentLineItem();
        if (current == null) { resetPosition(); return; }
        seekToItem(current.getId());
    }

    private void resetPosition() {
        lineIndex = 0;
        startIndex = 0;
    }

    private boolean wasResumed() { return this.resumed; }
}
