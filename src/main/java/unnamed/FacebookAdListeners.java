/*
 * Declares listener types that add an expiry callback to the Facebook SDK's interstitial and
 * rewarded-video listeners, for the adapters to implement.
 */
package unnamed;

import com.facebook.ads.InterstitialAdExtendedListener;
import com.facebook.ads.RewardedVideoAdExtendedListener;

final class FacebookAdListeners {
    interface FacebookInterstitialListener extends InterstitialAdExtendedListener {
        void onInterstitialExpired();
    }

    interface FacebookRewardedListener extends RewardedVideoAdExtendedListener {
        void onRewardedExpired();
    }
}
