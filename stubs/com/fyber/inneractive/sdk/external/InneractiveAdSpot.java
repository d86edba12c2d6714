/* Stand-in for the Fyber Marketplace (Inneractive) SDK: an ad spot: its unit controllers and its ad request. */
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    void setMediationName(String name);

    void setMediationVersion(String version);

    void addUnitController(InneractiveUnitController controller);

    void setRequestListener(RequestListener listener);

    void requestAd(InneractiveAdRequest request);

    boolean isReady();

    InneractiveUnitController getSelectedUnitController();

    void destroy();
}
