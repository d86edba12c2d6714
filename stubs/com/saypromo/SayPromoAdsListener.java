/*
 * Stand-in for the SayPromo SDK: the delegate that SPAdManager reports to.
 */
package com.saypromo;

public interface SayPromoAdsListener {
    void onSayPromoAdsReady(String placementId);

    void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState, SPAdManager.PlacementState newState);

    void onSayPromoAdsStart(String placementId);

    void onSayPromoAdsClick(String placementId);

    void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState finishState);

    void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String message);
}
