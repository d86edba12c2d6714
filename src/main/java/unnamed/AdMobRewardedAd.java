/*
 * Wraps an AdMob rewarded ad behind the RewardedNetwork interface. fetch and show store their
 * callback and post a task to the main handler, so loading and showing run on that thread. The
 * fetch task reports ready when the static cache already holds an ad for the placement; otherwise
 * it builds and loads a new ad, and the load callback moves that ad into the cache shared by every
 * instance. The show task takes the ad from that cache and forwards the SDK's display events to
 * the show callback, so a show needs a successful fetch for the same placement first.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

final class AdMobRewardedAd implements RewardedNetwork {
    static final Factory factory = new Factory() {
        @Override
        public RewardedNetwork create(LineItem lineItem, AdDependencies context) {
            return new AdMobRewardedAd(lineItem, context);
        }
    };

    private final LineItem placement;
    private final AdDependencies context;

    private RewardedAd rewardedAd;

    /**
     * Static, so an ad loaded by one instance can be shown by another instance created for the
     * same placement.
     */
    private static final AdStorage<RewardedAd> adCache = new AdStorage<>();

    private AdMobRewardedAd(LineItem placement, AdDependencies context) {
        this.context = context;
        this.placement = placement;
    }

    @Override
    public void fetch(ItemListener onFetchCallback) {
        // Kept in a field because the posted task and the load callback read it later; a second
        // fetch before the load finishes replaces it, and only the newer callback is notified.
        fetchCallback = onFetchCallback;
        context.mainHandler.post(fetchTask);
    }

    @Override
    public void show(RewardedCallback onShowCallback) {
        showCallback = onShowCallback;
        context.mainHandler.post(showTask);
    }

    private ItemListener fetchCallback;
    private RewardedCallback showCallback;

    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            // A cached ad for this placement counts as ready without sending a new request.
            if (adCache.hasAd(placement)) {
                fetchCallback.itemReady();
            } else {
                rewardedAd = new RewardedAd(context.contextReference.getAppContext(), placement.getPlacementId());
                AdRequest.Builder builder = new AdRequest.Builder();
                AdMobUtils.applyRequestOptions(builder, context);
                AdRequest request = builder.build();
                rewardedAd.loadAd(request, loadCallback);
            }
        }
    };

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            rewardedAd = adCache.dequeueAd(placement);
            // A null means nothing was fetched for the placement; isLoaded also rejects a cached
            // ad the SDK does not report as loaded.
            if (rewardedAd != null && rewardedAd.isLoaded()) {
                showCallback.rewardedShowRequested();
                rewardedAd.show(context.contextReference.getActivity(), rewardedCallback);
            } else {
                showCallback.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("AdMob ad %s is not ready yet", placement.toString()));
            }
        }
    };

    private final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // Only an ad that reports loaded enters the cache, which is where showTask later looks
            // for it.
            adCache.swapAd(placement, rewardedAd);
            fetchCallback.itemReady();
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError adError) {
            // 3 is AdMob's no-fill code
            if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                fetchCallback.itemNoFill();
            } else {
                fetchCallback.itemFailed(AdMobUtils.mapErrorCode(adError.getCode()), "AdMob errorCode " + adError.getCode());
            }
        }
    };

    private final RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            context.log.logEvent(placement, "AdMobRewarded.onRewardedAdOpened");
            showCallback.rewardedShowStarted();
        }

        @Override
        public void onRewardedAdClosed() {
            context.log.logEvent(placement, "AdMobRewarded.onRewardedAdClosed");
            showCallback.rewardedDismissed();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            context.log.logEvent(placement, "AdMobRewarded.onUserEarnedReward");
            showCallback.rewardedGot();
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            showCallback.rewardedShowFailed(mapShowErrorCode(adError.getCode()), "AdMob show errorCode " + adError.getCode());
        }
    };

    /**
     * Codes 2 and 3 map to -900 and any other code maps to 1; for example 2 gives -900 and 0 gives
     * 1.
     */
    private static int mapShowErrorCode(int admobCode) {
        if (admobCode != 3 && admobCode != 2) {
            return 1;
        }
        return -900;
    }
}
