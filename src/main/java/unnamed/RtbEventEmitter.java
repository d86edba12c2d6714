/*
 * Reports real-time bidding outcomes per placement: attempt, ready with a bid, no fill, expiry and
 * error.
 */
package unnamed;

public interface RtbEventEmitter {
    void emitRtbAttempt(Placement placement);

    void emitRtbReady(Placement placement, int bid);

    void emitRtbNoFill(Placement placement);

    void emitRtbExpired(Placement placement);

    void emitRtbError(Placement placement, int code, String message);
}
