/* Stand-in for the Fyber Marketplace (Inneractive) SDK: a request for one spot id. */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }
}
