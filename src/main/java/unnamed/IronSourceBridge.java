/*
 * Connects the IronSource demand-only SDK to the mediation layer for interstitial and rewarded
 * ads, keeping all of its state in static fields. initialize must run first: it stores the shared
 * AdDependencies, applies consent, hands the single DemandOnlyListenerHub to the SDK and starts
 * the SDK. Load and show calls go straight to the SDK unless the show guard refuses them, in which
 * case a synthetic IronSourceError is raised through the same listener path. SDK callbacks arrive
 * at the hub with a placement id. The hub finds the one listener registered for that placement and
 * forwards the event, clearing the show guard when a show ends.
 */
package unnamed;

import android.app.Activity;

import androidx.annotation.Nullable;

import by.pellevan.med.AdType;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;

public final class IronSourceBridge {

    /**
     * Shared plugin description: register passes it to the network module, buildMediationType
     * reads its canonical version, and IronSourceRtbSignals builds its RTB config from it.
     */
    public static PluginConfig pluginConfig = new PluginConfig(AdNetwork.IronSource, 2020063000, "7.0.1.1");

    /**
     * The format whose show is in progress, or null when none is. showInterstitial or showRewarded
     * sets it, and only resetShowState clears it. While it is set, loads of that same format are
     * refused and so is every further show.
     */
    private static volatile AdType currentAdType = null;
    /**
     * Every refused load or show sets this, and only resetShowState clears it. While it is true,
     * canLoadAd refuses loads of both formats, so one refusal blocks all loads until an SDK show
     * ends through close, show failure or reward.
     */
    private static volatile boolean suspended = false;

    /**
     * Uses the same interstitial and rewarded factories for the waterfall and for RTB, with no
     * banner support in either; the RTB side uses the bidding-token signals in place of the
     * initializer.
     */
    public static NetworkRegistry.NetworkModule register() {
        return new NetworkRegistry.NetworkModule(
                pluginConfig,
                IronSourceInitializer.factory,
                BannerAdapter.NONE,
                IronSourceInterstitialAd.factory,
                IronSourceRewardedAd.factory)
            .withRtb(
                IronSourceRtbSignals.factory,
                BannerAdapter.NONE,
                IronSourceInterstitialAd.factory,
                IronSourceRewardedAd.factory);
    }

    /**
     * Set by initialize and read by the lifecycle listener, by dispatch error logging and by the
     * hub's event logging, so all of those paths need initialize to have run first.
     */
    private static volatile AdDependencies context;
    /**
     * Forwards activity pause and resume to IronSource by posting each call to the main handler
     * rather than calling it on the callback's thread. It is registered as the last step of
     * initialize, after context is set.
     */
    private static final Lifecycle.LifecycleListener lifecycleListener = new Lifecycle.LifecycleListener() {
        @Override
        public void onPause(final Activity activity) {
            context.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    IronSource.onPause(activity);
                }
            });
        }

        @Override
        public void onResume(final Activity activity) {
            context.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    IronSource.onResume(activity);
                }
            });
        }
    };

    /**
     * Consent is applied before the SDK starts. The hub is also installed as listener for both
     * formats before initISDemandOnly, so SDK callbacks for any load already have a receiver.
     */
    static void initialize(String appKey, AdDependencies context) {
        IronSourceBridge.context = context;

        final PrivacyManager privacy = context.privacy;
        // Passes consent to IronSource only when GDPR is known to apply (Boolean.TRUE; null or
        // FALSE don't count) or consent has already been given; otherwise nothing is set.
        final PrivacyManager.ConsentListener consentListener = new PrivacyManager.ConsentListener() {
            @Override
            public void onConsentChanged() {
                if (privacy.isGdprApplicable() == Boolean.TRUE || privacy.hasGdprConsent()) {
                    IronSource.setConsent(privacy.canCollectPersonalInfo());
                }
            }
        };
        privacy.addConsentListener(consentListener);
        // Runs once straight away to apply the current consent state; the registered listener then
        // repeats it on each later change.
        consentListener.onConsentChanged();

        IronSource.setISDemandOnlyInterstitialListener(demandOnlyListener);
        IronSource.setISDemandOnlyRewardedVideoListener(demandOnlyListener);
        IronSource.setMediationType(buildMediationType());
        IronSource.initISDemandOnly(
            context.contextReference.getActivity(),
            appKey,
            new IronSource.AD_UNIT[] {
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO });

        context.lifecycle.addListener(lifecycleListener);
    }

    /**
     * Joins the parts with no separators: "SayMed", the plugin's canonical version, "SDK", then
     * the SDK's canonical version.
     */
    private static String buildMediationType() {
        return "SayMed" + pluginConfig.getCanonicalPluginVersion() + "SDK" + SdkConstants.SDK_CANONICAL_VERSION;
    }

    /**
     * A load is refused while suspended, or while a show of the same format is in progress; a load
     * of the other format during a show is allowed. Example: with currentAdType == Interstitial
     * and suspended false, loadRewarded goes to the SDK but loadInterstitial is refused.
     */
    private static boolean canLoadAd(AdType adType) {
        return !suspended && (currentAdType != adType);
    }

    static void loadInterstitial(String placementId) {
        if (canLoadAd(AdType.Interstitial))
            IronSource.loadISDemandOnlyInterstitial(placementId);
        else
            reportInterstitialLoadFailed(placementId);
    }

    /**
     * Same guard and refusal path as loadInterstitial; only the SDK call differs, taking adm as
     * well.
     */
    static void loadInterstitialWithAdm(String placementId, String adm) {
        if (canLoadAd(AdType.Interstitial))
            IronSource.loadISDemandOnlyInterstitialWithAdm(placementId, adm);
        else
            reportInterstitialLoadFailed(placementId);
    }

    /**
     * The message is picked from suspended before it is set. The first refusal during a show
     * therefore says a show is in progress, and later ones say the plugin is suspended. The
     * failure goes through the hub as code 509, which isNoFillError counts as no fill and
     * toCanonicalCode maps to 100 through its default case.
     */
    private static void reportInterstitialLoadFailed(String placementId) {
        String description =
            suspended ? "IronSourcePlugin.loadInterstitial was called while plugin is suspended" : "IronSourcePlugin.loadInterstitial was called while interstitial is showing";
        suspended = true;
        demandOnlyListener.onInterstitialAdLoadFailed(placementId, new IronSourceError(509, description));
    }

    /**
     * Only one show may run at a time across both formats. A show request made while one is in
     * progress is reported to its placement's listener, bypassing the hub's show-failure handler,
     * so the show in progress keeps its state. Code 1036 maps to -900 in toCanonicalCode.
     */
    static void showInterstitial(String placementId) {
        if (currentAdType == null) {
            currentAdType = AdType.Interstitial;
            IronSource.showISDemandOnlyInterstitial(placementId);
        } else {
            // Refusing a show also suspends loads of both formats until the show already in
            // progress ends.
            suspended = true;
            final IronSourceError error = new IronSourceError(1036, "IronSourcePlugin.showInterstitial was called while show in process");
            dispatchInterstitial(placementId, listener -> listener.onInterstitialAdShowFailed(error));
        }
    }

    static void loadRewarded(String placementId) {
        if (canLoadAd(AdType.Rewarded))
            IronSource.loadISDemandOnlyRewardedVideo(placementId);
        else
            reportRewardedLoadFailed(placementId);
    }

    static void loadRewardedWithAdm(String placementId, String adm) {
        if (canLoadAd(AdType.Rewarded))
            IronSource.loadISDemandOnlyRewardedVideoWithAdm(placementId, adm);
        else
            reportRewardedLoadFailed(placementId);
    }

    /**
     * Mirrors reportInterstitialLoadFailed for rewarded: the message is chosen before suspended is
     * set, and code 509 goes through the hub's rewarded load-failure path.
     */
    private static void reportRewardedLoadFailed(String placementId) {
        String description =
            suspended ? "IronSourcePlugin.loadRewarded was called while plugin is suspended" : "IronSourcePlugin.loadRewarded was called while rewarded is showing";
        suspended = true;
        demandOnlyListener.onRewardedVideoAdLoadFailed(placementId, new IronSourceError(509, description));
    }

    /**
     * Mirrors showInterstitial: only one show runs at a time across both formats. A refused
     * request is sent straight to the placement's listener, so resetShowState doesn't run. Code
     * 1022 maps to -900 in toCanonicalCode.
     */
    static void showRewarded(String placementId) {
        if (currentAdType == null) {
            currentAdType = AdType.Rewarded;
            IronSource.showISDemandOnlyRewardedVideo(placementId);
        } else {
            suspended = true;
            final IronSourceError error = new IronSourceError(1022, "IronSourcePlugin.showRewarded was called while show in process");
            dispatchRewarded(placementId, listener -> listener.onRewardedVideoAdShowFailed(error));
        }
    }

    /**
     * The hub calls this when a show closes or fails, or when a rewarded video grants its reward.
     * It runs before the event reaches the listener, so a listener may load or show again from
     * inside that callback. A rewarded show can reach it twice, on reward and on close.
     */
    private static void resetShowState() {
        suspended = false;
        currentAdType = null;
    }

    /**
     * Maps an IronSource error to a canonical mediation error code.
     */
    static int toCanonicalCode(@Nullable IronSourceError error) {
        // A null error maps to 100, the same value unlisted codes get from the default case.
        // Example: 509, used by this class's load refusals, isn't listed and returns 100, while
        // 1036 returns -900.
        if (error == null)
            return 100;

        switch (error.getErrorCode()) {
            case 520:
                return 4;
            case 508:
                return 2;
            case 527:
            case 505:
            case 506:
            case 501:
                return -100;
            case 1027:
                return 1;
            case 1022:
            case 1023:
                return -900;
            case 1052:
            case 1055:
                return 4;
            case 1037:
            case 1053:
            case 1050:
            case 1036:
            case 1051:
            case 1054:
                return -900;
            case 1020:
            case 1021:
                return -100;
            default:
                return 100;
        }
    }

    /**
     * Gives "null" instead of calling toString on a missing error, so callers can log the result
     * without a check.
     */
    static String describeError(@Nullable IronSourceError error) {
        return error != null ? error.toString() : "null";
    }

    /**
     * Per-placement counterpart of the SDK's interstitial callbacks, without the placement id; the
     * hub drops the id once it has chosen the listener.
     */
    static interface InterstitialListener {
        public void onInterstitialAdReady();

        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError);

        public void onInterstitialAdOpened();

        public void onInterstitialAdShowFailed(IronSourceError ironSourceError);

        public void onInterstitialAdClicked();

        public void onInterstitialAdClosed();
    }

    /**
     * Rewarded counterpart of InterstitialListener; onRewardedVideoAdRewarded reaches it only
     * after the show state has been cleared.
     */
    static interface RewardedVideoListener {
        public void onRewardedVideoAdLoadSuccess();

        public void onRewardedVideoAdLoadFailed(IronSourceError ironSourceError);

        public void onRewardedVideoAdOpened();

        public void onRewardedVideoAdClosed();

        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError);

        public void onRewardedVideoAdClicked();

        public void onRewardedVideoAdRewarded();
    }

    /**
     * A single instance is given to IronSource for both formats in initialize and is also called
     * directly for load refusals raised here.
     */
    private static final DemandOnlyListenerHub demandOnlyListener = new DemandOnlyListenerHub();
    /**
     * Holds one listener per interstitial placement id; every access is synchronized on the map
     * itself.
     */
    private static final HashMap<String, InterstitialListener> interstitialListeners = new HashMap<String, InterstitialListener>();

    static void addInterstitialListener(String placementId, InterstitialListener listener) {
        synchronized (interstitialListeners) {
            // Replaces any listener already registered for this placement, and the replaced one
            // gets no further events.
            interstitialListeners.put(placementId, listener);
        }
    }

    static void removeInterstitialListener(String placementId, InterstitialListener listener) {
        synchronized (interstitialListeners) {
            // Removes the entry only when the registered instance is this one. A stale listener
            // removing itself therefore can't drop a newer listener that replaced it for the same
            // placement.
            if (interstitialListeners.get(placementId) == listener)
                interstitialListeners.remove(placementId);
        }
    }

    /**
     * Follows the same one-per-placement rule and locking as interstitialListeners. The map is
     * separate, so the same id may have one listener of each format.
     */
    private static final HashMap<String, RewardedVideoListener> rewardedListeners = new HashMap<String, RewardedVideoListener>();

    static void addRewardedListener(String placementId, RewardedVideoListener listener) {
        synchronized (rewardedListeners) {
            rewardedListeners.put(placementId, listener);
        }
    }

    static void removeRewardedListener(String placementId, RewardedVideoListener listener) {
        synchronized (rewardedListeners) {
            if (rewardedListeners.get(placementId) == listener)
                rewardedListeners.remove(placementId);
        }
    }

    /**
     * Wraps one listener call so dispatchInterstitial can look up, invoke and guard every event
     * the same way.
     */
    interface InterstitialListenerAction {
        void event(InterstitialListener listener);
    }

    /**
     * Takes the listener under the lock but calls it outside, so the listener may add or remove
     * listeners and other threads aren't held while it runs. Events for a placement with no
     * listener are dropped. An exception from the listener is logged with its class name and isn't
     * passed back to the SDK or the caller.
     */
    private static void dispatchInterstitial(String placementId, InterstitialListenerAction action) {
        InterstitialListener listener;
        synchronized (interstitialListeners) {
            listener = interstitialListeners.get(placementId);
            if (listener == null)
                return;
        }

        try {
            action.event(listener);
        } catch (Exception e) {
            context.log.logException(AdNetwork.IronSource, e, listener.getClass().getSimpleName());
        }
    }

    interface RewardedListenerAction {
        void event(RewardedVideoListener listener);
    }

    /**
     * Same lookup, dropping and exception handling as dispatchInterstitial, applied to rewarded
     * listeners.
     */
    private static void dispatchRewarded(String placementId, RewardedListenerAction action) {
        RewardedVideoListener listener;
        synchronized (rewardedListeners) {
            listener = rewardedListeners.get(placementId);
            if (listener == null)
                return;
        }

        try {
            action.event(listener);
        } catch (Exception e) {
            context.log.logException(AdNetwork.IronSource, e, listener.getClass().getSimpleName());
        }
    }

    /**
     * Receives every SDK callback with its placement id and turns it into one call on that
     * placement's listener. Callbacks without an error reuse a stored action; error callbacks
     * build a new action that captures the error.
     */
    final static class DemandOnlyListenerHub implements ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

        private DemandOnlyListenerHub() {}

        // interstitial
        private final InterstitialListenerAction interstitialReady = new InterstitialListenerAction() {
            @Override
            public void event(InterstitialListener listener) {
                listener.onInterstitialAdReady();
            }
        };

        @Override
        public void onInterstitialAdReady(String placementId) {
            dispatchInterstitial(placementId, interstitialReady);
        }

        @Override
        public void onInterstitialAdLoadFailed(String placementId, final IronSourceError error) {
            dispatchInterstitial(placementId, new InterstitialListenerAction() {
                @Override
                public void event(InterstitialListener listener) {
                    listener.onInterstitialAdLoadFailed(error);
                }
            });
        }

        private final InterstitialListenerAction interstitialOpened = new InterstitialListenerAction() {
            @Override
            public void event(InterstitialListener listener) {
                listener.onInterstitialAdOpened();
            }
        };

        @Override
        public void onInterstitialAdOpened(String placementId) {
            // Opened and closed events are logged with the placement id before dispatch, whether
            // or not a listener is registered.
            context.log.logEvent(AdNetwork.IronSource, "IronSourceListener.onInterstitialAdOpened " + placementId);
            dispatchInterstitial(placementId, interstitialOpened);
        }

        private final InterstitialListenerAction interstitialClosed = new InterstitialListenerAction() {
            @Override
            public void event(InterstitialListener listener) {
                listener.onInterstitialAdClosed();
            }
        };

        @Override
        public void onInterstitialAdClosed(String placementId) {
            context.log.logEvent(AdNetwork.IronSource, "IronSourceListener.onInterstitialAdClosed " + placementId);
            // Clears the show guard before notifying, so the listener already sees loads and shows
            // allowed again.
            resetShowState();
            dispatchInterstitial(placementId, interstitialClosed);
        }

        @Override
        public void onInterstitialAdShowFailed(String placementId, final IronSourceError error) {
            // A failure reported by the SDK clears the guard just as a close does, so later loads
            // and shows aren't blocked.
            resetShowState();
            dispatchInterstitial(placementId, new InterstitialListenerAction() {
                @Override
                public void event(InterstitialListener listener) {
                    listener.onInterstitialAdShowFailed(error);
                }
            });
        }

        private final InterstitialListenerAction interstitialClicked = new InterstitialListenerAction() {
            @Override
            public void event(InterstitialListener listener) {
                listener.onInterstitialAdClicked();
            }
        };

        @Override
        public void onInterstitialAdClicked(String placementId) {
            dispatchInterstitial(placementId, interstitialClicked);
        }

        // rewarded
        private final RewardedListenerAction rewardedLoadSuccess = new RewardedListenerAction() {
            @Override
            public void event(RewardedVideoListener listener) {
                listener.onRewardedVideoAdLoadSuccess();
            }
        };

        @Override
        public void onRewardedVideoAdLoadSuccess(String placementId) {
            dispatchRewarded(placementId, rewardedLoadSuccess);
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String placementId, final IronSourceError error) {
            dispatchRewarded(placementId, new RewardedListenerAction() {
                @Override
                public void event(RewardedVideoListener listener) {
                    listener.onRewardedVideoAdLoadFailed(error);
                }
            });
        }

        private final RewardedListenerAction rewardedOpened = new RewardedListenerAction() {
            @Override
            public void event(RewardedVideoListener listener) {
                listener.onRewardedVideoAdOpened();
            }
        };

        @Override
        public void onRewardedVideoAdOpened(String placementId) {
            context.log.logEvent(AdNetwork.IronSource, "IronSourceListener.onRewardedVideoAdOpened " + placementId);
            dispatchRewarded(placementId, rewardedOpened);
        }

        private final RewardedListenerAction rewardedClosed = new RewardedListenerAction() {
            @Override
            public void event(RewardedVideoListener listener) {
                listener.onRewardedVideoAdClosed();
            }
        };

        @Override
        public void onRewardedVideoAdClosed(String placementId) {
            context.log.logEvent(AdNetwork.IronSource, "IronSourceListener.onRewardedVideoAdClosed " + placementId);
            resetShowState();
            dispatchRewarded(placementId, rewardedClosed);
        }

        @Override
        public void onRewardedVideoAdShowFailed(String placementId, final IronSourceError error) {
            resetShowState();
            dispatchRewarded(placementId, new RewardedListenerAction() {
                @Override
                public void event(RewardedVideoListener listener) {
                    listener.onRewardedVideoAdShowFailed(error);
                }
            });
        }

        private final RewardedListenerAction rewardedClicked = new RewardedListenerAction() {
            @Override
            public void event(RewardedVideoListener listener) {
                listener.onRewardedVideoAdClicked();
            }
        };

        @Override
        public void onRewardedVideoAdClicked(String placementId) {
            dispatchRewarded(placementId, rewardedClicked);
        }

        private final RewardedListenerAction rewardedRewarded = new RewardedListenerAction() {
            @Override
            public void event(RewardedVideoListener listener) {
                listener.onRewardedVideoAdRewarded();
            }
        };

        @Override
        public void onRewardedVideoAdRewarded(String placementId) {
            context.log.logEvent(AdNetwork.IronSource, "IronSourceListener.onRewardedVideoAdRewarded " + placementId);
            // Clears the guard as soon as the reward is granted, before the close event arrives.
            resetShowState();
            dispatchRewarded(placementId, rewardedRewarded);
        }
    }

    /**
     * Codes 509 and 527 count as no fill whatever their message. Code 510 counts only when its
     * message matches one of the three texts exactly, case included. Every other code, and a null
     * error, is not no fill.
     */
    static boolean isNoFillError(@Nullable IronSourceError error) {
        if (error == null) return false;

        if ((error.getErrorCode() == 509) || (error.getErrorCode() == 527)) return true;

        if (error.getErrorCode() == 510) return (
            (error.getErrorMessage().equals("Load failed - Instance already exhausted"))
                || (error.getErrorMessage().equals("Load failed - Failed to load Interstitial ad"))
                || (error.getErrorMessage().equals("Load failed - Failed to load RewardedVideo ad"))
        );

        return false;
    }
}
