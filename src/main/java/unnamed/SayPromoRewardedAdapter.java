/*
 * Wraps the SayPromo rewarded video SDK behind the RewardedNetwork interface, with this object
 * acting as the SDK's listener for one line item's placement. fetch asks the SDK on the main
 * thread to load a video, and show plays it once the SDK reports the placement ready. Each SDK
 * callback is routed by whether showListener is set: before show, ready, no-fill and error events
 * go to the fetch listener; after show, start, click, finish and error events go to the show
 * callback. fetch has to come before show, because the ready and no-fill paths call fetchListener
 * without a null check.
 */
package unnamed;

import android.app.Activity;

import com.saypromo.SPAdManager;
import com.saypromo.SayPromoAdsListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class SayPromoRewardedAdapter implements RewardedNetwork, SayPromoAdsListener {

    /**
     * The constructor is private, so instances are created only through this factory.
     */
    static final Factory FACTORY = new Factory() {
        @Override
        public RewardedNetwork create(LineItem placement, AdDependencies context) {
            return new SayPromoRewardedAdapter(placement, context);
        }
    };

    private final LineItem placement;
    private final AdDependencies context;

    /**
     * Flipped by the first finish event that reaches a show callback; later finish events return
     * early, so reward and dismissal are reported at most once per adapter.
     */
    private final AtomicBoolean finishHandled = new AtomicBoolean(false);

    /**
     * A non-null showListener is what marks the adapter as showing; the SDK callbacks below use it
     * to choose between fetch and show reporting.
     */
    private RewardedNetwork.RewardedCallback showListener;
    private ItemListener fetchListener;

    private SayPromoRewardedAdapter(LineItem placement, AdDependencies context) {
        this.placement = placement;
        this.context = context;
    }

    @Override
    public void fetch(ItemListener listener) {
        fetchListener = listener;
        // SDK calls need an Activity and run on the main thread, so the request is posted; the
        // outcome arrives later through the listener methods, not from this method.
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = context.contextReference.getActivity();
                // Without an Activity nothing can be requested, and this is reported as no fill
                // rather than as a failure.
                if (activity == null) {
                    fetchListener.itemNoFill();
                    return;
                }
                String appId = SayPromoPlugin.getAppId();

                // With no app id the fetch fails with ILLEGAL_STATE, and the message prints the
                // app id as "null".
                if (appId != null){
                    SPAdManager.requestRewardedVideoWithCustomEventInfo(activity, appId, placement.getPlacementId(), SayPromoRewardedAdapter.this);
                } else {
                    fetchListener.itemFailed(ErrorCodes.ILLEGAL_STATE,
                            String.format("SayPromo rewarded can't be fetched. Activity: %s, appId: %s", activity, appId));
                }
            }
        });
    }

    @Override
    public void show(RewardedNetwork.RewardedCallback callback) {
        showListener = callback;
        context.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = context.contextReference.getActivity();
                // Both SDK readiness for this placement and a live Activity are required; the
                // request notice is sent before the SDK show call so the callback sees it ahead of
                // any start or finish event.
                boolean ready = SPAdManager.isRewardedReady(placement.getPlacementId());
                if (ready && activity != null) {
                    showListener.rewardedShowRequested();
                    SPAdManager.showRewardedVideoWithCustomEventInfo(activity, placement.getPlacementId());
                } else {
                    showListener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            String.format("SayPromo can't show ad. Is ready: %s, activity: %s", ready, activity));
                }
            }
        });
    }

    private boolean isSamePlacement(String placementId){
        return placement.getPlacementId().equals(placementId);
    }

    /**
     * Ready events for other placements are ignored, and once show has begun a ready event no
     * longer counts as a fetch result.
     */
    public void onSayPromoAdsReady(String placementId){
        if (isSamePlacement(placementId) && showListener == null){
            fetchListener.itemReady();
        }
    }

    /**
     * Only a change to NO_FILL for this placement before show is acted on; every other transition
     * is ignored. After reporting no fill, the SDK's rewarded delegate is cleared.
     */
    public void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState previousPlacementState, SPAdManager.PlacementState newPlacementState){
        if (isSamePlacement(placementId) && showListener == null
                && newPlacementState == SPAdManager.PlacementState.NO_FILL){
            fetchListener.itemNoFill();
            SPAdManager.clearRewardedDelegate();
        }
    }

    /**
     * Start events are logged for any placement id and forwarded only while showing; the id is not
     * compared to this placement.
     */
    public void onSayPromoAdsStart(String placementId){
        context.log.logEvent(placement, "SayPromoRewarded.onSayPromoAdsStart "+placementId);
        if (showListener != null){
            showListener.rewardedShowStarted();
        }
    }

    public void onSayPromoAdsClick(String placementId){
        if (showListener != null){
            showListener.rewardedClicked();
        }
    }

    /**
     * COMPLETED reports the reward and then the dismissal, in that order; SKIPPED only dismisses;
     * ERROR reports a show failure. The delegate is cleared once the event has been handled.
     */
    public void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState finishState){
        context.log.logEvent(placement, "SayPromoRewarded.onSayPromoAdsFinish "+placementId+" "+finishState);
        if (showListener == null){
            return;
        }

        // getAndSet returns the previous value, so only the first call sees false and continues.
        if (finishHandled.getAndSet(true)){
            return;
        }

        switch (finishState){
            case SKIPPED:
                showListener.rewardedDismissed();
                break;

            case COMPLETED:
                showListener.rewardedGot();
                showListener.rewardedDismissed();
                break;

            case ERROR:
                showListener.rewardedShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "SPAdManager.FinishState "+finishState);
                break;
        }

        SPAdManager.clearRewardedDelegate();
    }

    /**
     * Before show, NO_FILL and INITIALIZE_FAILED count as no fill and other errors as fetch
     * failures with the plugin's mapped code; after show, every error is a show failure. If
     * neither listener is set, the error is only logged.
     */
    public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String message){
        context.log.logEvent(placement, "SayPromoRewarded.onSayPromoAdsError "+error+" "+message);
        if (fetchListener != null && showListener == null){
            if (error == SPAdManager.SayPromoAdsError.NO_FILL || error == SPAdManager.SayPromoAdsError.INITIALIZE_FAILED){
                fetchListener.itemNoFill();
            } else {
                fetchListener.itemFailed(SayPromoPlugin.toCanonicalCode(error), SayPromoPlugin.describeError(error));
            }
        } else if (showListener != null){
            showListener.rewardedShowFailed(SayPromoPlugin.toCanonicalCode(error), SayPromoPlugin.describeError(error));
        }
    }
}
