/* Stand-in for the Fyber Marketplace (Inneractive) SDK: the base of a spot's unit controllers, and their display error. */
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {
    /** The spot this controller was added to. */
    InneractiveAdSpotManager.Spot spot;

    public static class AdDisplayError extends Exception {
    }
}
