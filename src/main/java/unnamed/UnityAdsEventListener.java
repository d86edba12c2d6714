/*
 * Per-placement callbacks that UnityPlugin forwards from Unity's single global listener to the
 * adapter registered for each placement.
 */
package unnamed;

import com.unity3d.ads.UnityAds;

interface UnityAdsEventListener {
	void onUnityAdsClick();
	void onUnityAdsExpired();
	void onUnityAdsReady();
	void onUnityAdsNoFill();
	void onUnityAdsFetchError(String message);
	void onUnityAdsShowError(UnityAds.UnityAdsError error, String message);
	void onUnityAdsStart();
	void onUnityAdsFinish(UnityAds.FinishState state);
}
