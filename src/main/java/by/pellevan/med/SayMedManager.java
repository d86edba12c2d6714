/*
 * A process-wide entry point for ad mediation that keeps the app context, a weak reference to the
 * current activity and the supplied config, and forwards every public call to a swappable state
 * object. States only move forward through the State enum: init2 leaves None, server config
 * fetches reach Configured, start2 triggers the waterfall fetch, and Started is the only state
 * that actually fetches or shows ads. Calls made too early are queued in pendingActions under the
 * state they need, and changeState runs that queue right after the target state is entered. Event
 * trackers, impression plugins and the server log are registered on the shared event bus once, in
 * the constructor.
 */
package by.pellevan.med;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.async.Result;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.network.ConnectionType;
import by.pellevan.med.privacy.Device;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityProvider;
import unnamed.AdEventBus;
import unnamed.AdNetworksListener;
import unnamed.AdPlacement;
import unnamed.AppContext;
import unnamed.BannerAdHandler;
import unnamed.BannerListener;
import unnamed.BannerPlacement;
import unnamed.ConfigDefaults;
import unnamed.DebugOverrides;
import unnamed.DisplayUtils;
import unnamed.ErrorCodes;
import unnamed.GdprConsentManager;
import unnamed.ImpressionDispatcher;
import unnamed.ImpressionListener;
import unnamed.InterstitialAdHandler;
import unnamed.InterstitialListener;
import unnamed.InterstitialPlacement;
import unnamed.Lifecycle;
import unnamed.LineItemReporter;
import unnamed.MedLogger;
import unnamed.NetworkRegistry;
import unnamed.PlayerData;
import unnamed.ReportQueue;
import unnamed.RewardedAdHandler;
import unnamed.RewardedListener;
import unnamed.RewardedPlacement;
import unnamed.RtbReportTracker;
import unnamed.SdkContext;
import unnamed.SessionIds;
import unnamed.Step;
import unnamed.WaterfallTracker;

/**
 * Callers get the single instance through getInstance and must call init2 before anything else can
 * progress.
 */
public final class SayMedManager {
	/**
	 * The declaration order is the transition order: changeState compares ordinals and accepts
	 * only a step of exactly one, plus the jump from FetchingConfigOrCache straight to Configured.
	 */
	enum State {
		None(),
		FetchingConfigOrCache(),
		FetchingConfig(),
		Configured(),
		FetchingWaterfall(),
		Started();
	}

	/**
	 * This is volatile so the double-checked locking in getInstance never publishes a partly
	 * constructed manager to another thread.
	 */
	private static volatile SayMedManager instance;

	public static SayMedManager getInstance() {
		// Double-check locking pattern
		if (instance == null) {
			synchronized (SayMedManager.class) {
				if (instance == null) {
					instance = new SayMedManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Both fields stay null until init2 runs, so the providers below return null before then.
	 */
	private volatile Context appContext;
	private volatile WeakReference<Activity> weakActivity;
	private ConfigDefaults config;

	/**
	 * This reads weakActivity on each call, so it always sees the activity most recently passed to
	 * init2, or null if that activity has been collected.
	 */
	private final ActivityProvider activityProvider = new ActivityProvider() {
		@Nullable
		@Override
		public Activity getActivity() {
			WeakReference<Activity> activity = weakActivity;
			return (activity == null) ? null : activity.get();
		}

		@Override
		public Context getAppContext() {
			return appContext;
		}

		@Override
		public WeakReference<Activity> getWeakActivity() {
			return weakActivity;
		}
	};

	/**
	 * Gathers the app and device data that requests carry; the app key is null until init has
	 * stored a config.
	 */
	private final AppContext requestDataSource = new AppContext() {

		@Override
		public String getAppKey() {
			return (config == null) ? null : config.getAppId();
		}

		@Override
		public PlayerData getPlayer() {
			GdprConsentManager privacy = services.privacy;

			Activity activity = activityProvider.getActivity();

			Context appContext = activityProvider.getAppContext();
			Locale locale = Locale.getDefault();

			// Without a live activity, screen info is left null instead of failing.
			PlayerData.ScreenInfo screenInfo = null;
			if (activity != null) {
				DisplayMetrics dm = DisplayUtils.getMetrics(activity);

				screenInfo = new PlayerData.ScreenInfo(
						dm.widthPixels, dm.heightPixels,
						dm.xdpi, dm.ydpi
				);
			}

			// If the package lookup throws, the exception is logged and 0 is sent as the version
			// code.
			int versionCode = 0;
			try {
				PackageInfo pi = appContext.getPackageManager().getPackageInfo(
						appContext.getPackageName(), 0);
				versionCode = pi.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				services.serverLog.logException(e,
						"RequestDataSource.getPlayer");
			}

			// The locale is joined as language, underscore, country, so English in the United
			// States gives "en_US".
			return new PlayerData(
					privacy.getIdfa(), privacy.getIdfv(),
					privacy.getCurrentGdprConsent(),
					privacy.getCurrentGdprConsentTimestamp(),
					getAppVersion(appContext),
					versionCode,
					Device.getOsVersion(),
					Device.getDeviceModel(),
					SessionIds.getSessionId(),
					locale.getLanguage() + "_" + locale.getCountry(),
					screenInfo,
					ConnectionType.getCurrentConnection(appContext),
					Device.getType(appContext)
			);
		}
	};

	private final ImpressionDispatcher logPlugins = new ImpressionDispatcher();
	/**
	 * The field order matters here, because each initializer uses fields declared above it:
	 * services needs both providers, and the bus and handlers need services.
	 */
	private final SdkContext services = new SdkContext(activityProvider, requestDataSource);

	private final AdEventBus eventBus = new AdEventBus(
			services.handler, services.serverLog);

	private final InterstitialAdHandler interstitialLoader = new InterstitialAdHandler(eventBus, services);
	private final RewardedAdHandler rewardedLoader = new RewardedAdHandler(eventBus, services);
	private final BannerAdHandler bannerController = new BannerAdHandler(eventBus, services);

	/**
	 * The three trackers share one report queue; the queue is flushed when the lifecycle reports a
	 * pause.
	 */
	private final ReportQueue eventStorage = new ReportQueue(services);
	private final LineItemReporter eventTracker = new LineItemReporter(eventStorage, services);
	private final WaterfallTracker requestTracker = new WaterfallTracker(eventStorage, services);
	private final RtbReportTracker sessionTracker = new RtbReportTracker(eventStorage, services);

	// formats

	private final BannerPlacement bannerAd = new BannerPlacement(bannerController, services);

	private final InterstitialPlacement interstitialAd = new InterstitialPlacement(interstitialLoader, services);

	private final RewardedPlacement rewardedAd = new RewardedPlacement(rewardedLoader, services);

	/**
	 * Each implementation decides, per call, whether to act now, queue the call, or reject it with
	 * a log.
	 */
	private interface ManagerState {

		State getState();

		void init(ConfigDefaults config, Activity activity);

		void start();

		void fetchBanner();

		boolean canShowInterstitial();

		void fetchInterstitial();

		void showInterstitial();

		boolean canShowRewarded();

		void fetchRewarded();

		void showRewarded();

		void grantGdprConsent();

		void revokeGdprConsent();

		void getAdNetworksList(AdNetworksListener listener);

		void enter();

		void exit();
	}

	/**
	 * These runnables are queued by runWhenState. They call whatever state is current when they
	 * run, not the state that queued them.
	 */
	private final Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			state.start();
		}
	};

	private final Runnable fetchBannerRunnable = new Runnable() {
		@Override
		public void run() {
			state.fetchBanner();
		}
	};

	private final Runnable fetchInterstitialRunnable = new Runnable() {
		@Override
		public void run() {
			state.fetchInterstitial();
		}
	};

	private final Runnable fetchRewardedRunnable = new Runnable() {
		@Override
		public void run() {
			state.fetchRewarded();
		}
	};

	private final Runnable grantConsentRunnable = new Runnable() {
		@Override
		public void run() {
			state.grantGdprConsent();
		}
	};

	private final Runnable revokeConsentRunnable = new Runnable() {
		@Override
		public void run() {
			state.revokeGdprConsent();
		}
	};

	/**
	 * Queued calls keyed by the state they wait for; a key's list is removed when that state is
	 * entered.
	 */
	private final HashMap<State, ArrayList<Runnable>> pendingActions = new HashMap<>();
	/**
	 * Holds the batch now being run by changeState, so a transition triggered by one of those
	 * actions adds to this batch instead of starting a nested loop.
	 */
	private final ArrayList<Runnable> runningActions = new ArrayList<>();

	private volatile ManagerState state = new NoneState();

	/**
	 * Reported to the server log as an error, unlike warnInvalidCall, which only writes a local
	 * warning.
	 */
	private void logInvalidCall(@NonNull String name, State state) {
		services.serverLog.logError(ErrorCodes.ILLEGAL_STATE, String.format(
				"Can't call method '%s' in %s state", name, state.toString()));
	}

	private static void warnInvalidCall(@NonNull String name, State state) {
		MedLogger.log(LogLevel.Warning, String.format("Can't call method '%s' in %s state", name, state.toString()));
	}

	/**
	 * Only the interstitial and rewarded placements are checked; the banner is never part of this
	 * test.
	 */
	private boolean isAnotherAdShowing(@NonNull AdPlacement incomingAd) {
		for (AdPlacement<?> otherAd : getAds()) {
			// If the placement that is already showing is the one being asked to show, the call is
			// still blocked, but no show-failed callback fires. For example, calling
			// showInterstitial twice logs the error and silently ignores the second call.
			final boolean isAnotherAd = (incomingAd != otherAd);
			if (otherAd.isShowing()) {
				final String errorMessage = String.format(Locale.ENGLISH,
						"Client tries to show `%s` while showing of `%s` is in progress. " +
								"Last show was called %d ms ago. Ignoring it. " +
								"Please, check code for button double clicks.",
						incomingAd.getAdType().toString(),
						otherAd.getAdType().toString(),
						otherAd.getMsSinceLastShow());
				services.serverLog.logError(ErrorCodes.CALLER_ERROR, errorMessage);
				if (isAnotherAd) {
					incomingAd.fireShowFailed(errorMessage);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isAnotherAdShowing, but with no logging and no callbacks, for the canShow
	 * queries.
	 */
	private boolean isAnyAdShowing() {
		for (AdPlacement<?> ad : getAds()) {
			if (ad.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The state before init2, where nothing is configured and most calls are queued for a later
	 * state.
	 */
	private class NoneState implements ManagerState {

		@Override
		public State getState() {
			return State.None;
		}

		@Override
		public void init(@NonNull final ConfigDefaults config,
						 @NonNull final Activity activity) {
			// The application context is stored, not the activity, so this field does not hold the
			// activity alive.
			SayMedManager.this.config = config;
			SayMedManager.this.appContext = activity.getApplicationContext();

			// formats

			if (SayMedManager.this.config.getInterstitialId() != null) {
				// A format is installed only when the config gives it a non-null id; the other
				// placements stay uninstalled.
				interstitialAd.install(SayMedManager.this.config.getInterstitialId(), eventBus);
			}

			if (SayMedManager.this.config.getRewardedId() != null) {
				rewardedAd.install(SayMedManager.this.config.getRewardedId(), eventBus);
			}

			if (SayMedManager.this.config.getBannerId() != null) {
				bannerAd.install(SayMedManager.this.config.getBannerId(), eventBus);
			}

			// components

			services.waterfallMiddleware.init(eventBus);
			services.connectivity.init(appContext);
			services.config.init(appContext, config);
			services.privacy.init(config);
			services.server.init();
			services.initManager.init();
			services.rtbManager.init(eventBus);
			services.serverLog.init();

			eventStorage.init();

			// Pausing flushes queued reports and the server log so they are not held in memory
			// while the app is paused.
			services.lifecycle.addListener(new Lifecycle.LifecycleListener() {
				@Override
				public void onPause(Activity activity) {
					eventStorage.flush();
					services.serverLog.flush();
				}

				@Override
				public void onResume(Activity activity) {

				}
			});

			// This must come last, because entering the next state starts a server fetch that
			// relies on the components set up above.
			changeState(new FetchingConfigOrCacheState());
		}

		@Override
		public void start() {
			// A start requested before init runs once Configured is reached, which then moves the
			// manager on to FetchingWaterfall.
			runWhenState(State.Configured, startRunnable);
		}

		@Override
		public void fetchBanner() {
			runWhenState(State.Started, fetchBannerRunnable);
		}

		@Override
		public boolean canShowInterstitial() {
			return false;
		}

		@Override
		public void fetchInterstitial() {
			runWhenState(State.Started, fetchInterstitialRunnable);
		}

		@Override
		public void showInterstitial() {
			// Show requests are never queued: before Started they fail at once with a show-failed
			// callback.
			logInvalidCall("showInterstitial", getState());
			interstitialAd.fireShowFailed(
					String.format("Failed to show interstitial in %s state", getState().toString()));
		}

		@Override
		public boolean canShowRewarded() {
			return false;
		}

		@Override
		public void fetchRewarded() {
			runWhenState(State.Started, fetchRewardedRunnable);
		}

		@Override
		public void showRewarded() {
			logInvalidCall("showRewarded", getState());
			rewardedAd.fireShowFailed(
					String.format("Failed to show rewarded in %s state", getState().toString()));
		}

		@Override
		public void grantGdprConsent() {
			// Consent changes wait only until FetchingConfigOrCache, where BaseState applies them
			// directly to the privacy manager.
			runWhenState(State.FetchingConfigOrCache, grantConsentRunnable);
		}

		@Override
		public void revokeGdprConsent() {
			runWhenState(State.FetchingConfigOrCache, revokeConsentRunnable);
		}

		@Override
		public void getAdNetworksList(AdNetworksListener listener) {
			// The listener is answered only once Started is reached, by StartedState.
			runWhenState(State.Started, new Runnable() {
				@Override
				public void run() {
					state.getAdNetworksList(listener);
				}
			});
		}

		@Override
		public void enter() {

		}

		@Override
		public void exit() {

		}
	}

	/**
	 * Shared behaviour for every state after None: init is rejected, consent is applied at once,
	 * and ad calls are queued for Started.
	 */
	private abstract class BaseState implements ManagerState{

		@Override
		public void init(@NonNull ConfigDefaults config, @NonNull Activity activity) {
			// This only warns, so a second init2 call still updates weakActivity, but the config
			// is never replaced.
			warnInvalidCall("init", getState());
		}

		@Override
		public void start() {
			runWhenState(State.Configured, startRunnable);
		}

		@Override
		public void fetchBanner() {
			runWhenState(State.Started, fetchBannerRunnable);
		}

		@Override
		public boolean canShowInterstitial() {
			return false;
		}

		@Override
		public void fetchInterstitial() {
			runWhenState(State.Started, fetchInterstitialRunnable);
		}

		@Override
		public void showInterstitial() {
			logInvalidCall("showInterstitial", getState());
			interstitialAd.fireShowFailed(
					String.format("Failed to show interstitial in %s state", getState().toString()));
		}

		@Override
		public boolean canShowRewarded() {
			return false;
		}

		@Override
		public void fetchRewarded() {
			runWhenState(State.Started, fetchRewardedRunnable);
		}

		@Override
		public void showRewarded() {
			logInvalidCall("showRewarded", getState());
			rewardedAd.fireShowFailed(
					String.format("Failed to show rewarded in %s state", getState().toString()));
		}

		@Override
		public void grantGdprConsent() {
			services.privacy.grantGdprConsent();
		}

		@Override
		public void revokeGdprConsent() {
			services.privacy.revokeGdprConsent();
		}

		@Override
		public void getAdNetworksList(AdNetworksListener listener) {
			runWhenState(State.Started, new Runnable() {
				@Override
				public void run() {
					state.getAdNetworksList(listener);
				}
			});
		}

		@Override
		public void enter() {

		}

		@Override
		public void exit() {

		}
	}

	/**
	 * Entered right after init; it picks the next state based on where the initial configs came
	 * from.
	 */
	private class FetchingConfigOrCacheState extends BaseState {

		@Override
		public State getState() {
			return State.FetchingConfigOrCache;
		}

		@Override
		public void enter() {
			services.server.fetchInitialConfigs()
					.then(new Step<ServerFacade.FetchResult, Void>() {
						@Override
						public Result<Void> map(ServerFacade.FetchResult value) {

							// A Cache result means only cached configs were loaded, so the server
							// configs are still fetched. Any other result skips to Configured
							// through the special case in changeState.
							if (value == ServerFacade.FetchResult.Cache) {
								changeState(new FetchingConfigState());
							} else {
								changeState(new ConfiguredState());
							}

							return noResult();
						}
					});
		}

		@Override
		public void exit() {

		}
	}

	private class FetchingConfigState extends BaseState {
		@Override
		public State getState() {
			return State.FetchingConfig;
		}

		@Override
		public void enter() {
			// The fetch result is ignored: the manager becomes Configured whatever the server
			// returns.
			services.server.fetchServerConfigs()
					.then(new Step<ServerFacade.FetchResult, Void>() {
						@Override
						public Result<Void> map(ServerFacade.FetchResult value) {
							changeState(new ConfiguredState());
							return noResult();
						}
					});
		}

		@Override
		public void exit() {

		}
	}

	private class ConfiguredState extends BaseState {
		@Override
		public State getState() {
			return State.Configured;
		}

		@Override
		public void start() {
			// Only here does start cause a transition; in the earlier states it is queued instead.
			changeState(new FetchingWaterfallState());
		}

		@Override
		public void enter() {

		}

		@Override
		public void exit() {

		}
	}

	/**
	 * A state in which a start call is rejected with a warning instead of being queued again.
	 */
	abstract class FetchingState extends BaseState{

		@Override
		public void start() {
			warnInvalidCall("start", getState());
		}

	}

	private class FetchingWaterfallState extends FetchingState {

		@Override
		public State getState() {
			return State.FetchingWaterfall;
		}

		@Override
		public void enter() {
			// The waterfall request waits for the RTB hello step, and then any fetch result moves
			// the manager to Started.
			services.rtbManager.runAfterRtbHello(new Runnable() {
				@Override
				public void run() {
					services.server.fetchWaterfalls(config)
							.then(new Step<ServerFacade.FetchResult, Void>() {
								@Override
								public Result<Void> map(ServerFacade.FetchResult value) {
									changeState(new StartedState());
									return noResult();
								}
							});
				}
			});
		}

		@Override
		public void exit() {

		}
	}

	/**
	 * The final state, where ad calls reach the placements directly; init and start only warn
	 * here.
	 */
	private class StartedState extends BaseState {

		@Override
		public State getState() {
			return State.Started;
		}

		@Override
		public void init(@NonNull ConfigDefaults config, @NonNull Activity activity) {
			warnInvalidCall("init", getState());
		}

		@Override
		public void start() {
			warnInvalidCall("start", getState());
		}

		@Override
		public void fetchBanner() {
			bannerAd.fetch();
		}

		@Override
		public boolean canShowInterstitial() {
			// Returns false while any full-screen ad is showing, even if an interstitial is
			// loaded.
			if (isAnyAdShowing()) {
				return false;
			}
			return interstitialAd.canShowAd();
		}

		@Override
		public void fetchInterstitial() {
			interstitialAd.fetch();
		}

		@Override
		public void showInterstitial() {
			// Stops here if any full-screen ad is already showing; the helper has already logged
			// this and, when needed, sent the callback.
			if (isAnotherAdShowing(interstitialAd)) {
				return;
			}
			interstitialAd.show();
		}

		@Override
		public boolean canShowRewarded() {
			if (isAnyAdShowing()) {
				return false;
			}
			return rewardedAd.canShowAd();
		}

		@Override
		public void fetchRewarded() {
			rewardedAd.fetch();
		}

		@Override
		public void showRewarded() {
			if (isAnotherAdShowing(rewardedAd)) {
				return;
			}
			rewardedAd.show();
		}

		@Override
		public void grantGdprConsent() {
			services.privacy.grantGdprConsent();
		}

		@Override
		public void revokeGdprConsent() {
			services.privacy.revokeGdprConsent();
		}

		@Override
		public void getAdNetworksList(AdNetworksListener listener) {
			// Answers synchronously on the caller's thread.
			listener.onSayMedPluginConfigs(NetworkRegistry.getAdNetworksList());
		}

		@Override
		public void enter() {

		}

		@Override
		public void exit() {

		}
	}

	/**
	 * The constructor is private so getInstance is the only way to create the manager. Listeners
	 * are added before the first enter, so the trackers exist before any event can be posted.
	 */
	private SayMedManager() {
		// add listeners
		addListeners();
		state.enter();
	}

	/**
	 * Every listener is registered at the same callback priority.
	 */
	private void addListeners() {
		eventBus.addListener(AdEventBus.PRIORITY_CALLBACK, eventTracker);
		eventBus.addListener(AdEventBus.PRIORITY_CALLBACK, requestTracker);
		eventBus.addListener(AdEventBus.PRIORITY_CALLBACK, sessionTracker);
		eventBus.addListener(AdEventBus.PRIORITY_CALLBACK, logPlugins);

		eventBus.addListener(AdEventBus.PRIORITY_CALLBACK, services.serverLog);
	}

	public void init2(@NonNull final ConfigDefaults config,
					  @NonNull final Activity activity) {
		// This is set before delegating, so the activity is replaced even when the current state
		// rejects init.
		weakActivity = new WeakReference<>(activity);

		state.init(config, activity);
	}

	/**
	 * Starts the SDK: once configured, fetches waterfalls from server.
	 */
	public void start2() {
		// This may only queue the start; initManager.start below runs whatever the state is.
		state.start();

		services.initManager.start();
	}

	public void fetchBanner2() {
		state.fetchBanner();
	}

	/**
	 * Banner show and hide go straight to the controller and skip the state machine, unlike
	 * fetchBanner2.
	 */
	public void showBanner(@NonNull final BannerPosition position) {
		bannerController.show(position);
	}

	public void hideBanner() {
		bannerController.hide();
	}

	public boolean canShowInterstitial2() {
		return state.canShowInterstitial();
	}

	public void fetchInterstitial2() {
		state.fetchInterstitial();
	}

	/**
	 * Only the interstitial placement is told to stop fetching.
	 */
	public void stopFetching() {
		interstitialAd.stopFetching();
	}

	public void showInterstitial2() {
		state.showInterstitial();
	}

	public boolean canShowRewarded2() {
		return state.canShowRewarded();
	}

	public void fetchRewarded2() {
		state.fetchRewarded();
	}

	public void showRewarded2() {
		state.showRewarded();
	}

	public SdkContext getServices() {
		return services;
	}

	/**
	 * Each call adds another entry, so two fetchInterstitial2 calls made before Started lead to
	 * two fetches once Started is entered.
	 */
	private void runWhenState(State when, Runnable runnable) {
		// None is never entered again, so anything queued for it would never run.
		if (when == State.None) {
			throw new IllegalStateException("Delayed state can't be none");
		}

		ArrayList<Runnable> actions = pendingActions.get(when);
		if (actions == null) {
			actions = new ArrayList<>();
			pendingActions.put(when, actions);
		}

		actions.add(runnable);
	}

	/**
	 * The new state's enter must not switch state synchronously, or the check below throws.
	 */
	private void changeState(@NonNull ManagerState newState) {
		if (DebugOverrides.isStartLogEnabled()) {
			services.serverLog.logEvent("SayMed sdk becomes " + newState.getState().toString());
		}

		State nextState = newState.getState();
		State prevState = state.getState();

		// Enum compareTo gives the ordinal difference. FetchingConfig to Configured is 3 - 2 = 1
		// and is allowed, and FetchingConfigOrCache to Configured is 3 - 1 = 2, allowed only by
		// the special case. Moving backwards, or skipping any other state, throws.
		int compare = nextState.compareTo(prevState);
		if ((compare == 1) ||
				((prevState == State.FetchingConfigOrCache) &&
						(nextState == State.Configured))) {

			state.exit();
			state = newState;
			state.enter();

			if (state != newState) {
				throw new IllegalStateException("Can't change state right on enter");
			}

			// The queue is taken and removed before running, so actions that queue more work for
			// the same state are not run in this pass.
			final ArrayList<Runnable> actions = pendingActions.get(nextState);
			pendingActions.remove(nextState);

			if ((actions == null) || (actions.isEmpty())) {
				return;
			}

			// If a queued action causes another transition, such as the queued start moving
			// Configured to FetchingWaterfall, the nested call lands in the else branch. The loop
			// re-reads size on each pass, so those appended actions also run, in order, after the
			// current ones.
			if (runningActions.isEmpty()) {
				runningActions.addAll(actions);
				for (int i = 0; i < runningActions.size(); i++) {
					runningActions.get(i).run();
				}
				runningActions.clear();
			} else {
				runningActions.addAll(actions);
			}
			return;
		}

		throw new IllegalStateException(
				String.format("Can't become %s from %s",
						nextState.toString(), prevState.toString()));
	}

	/**
	 * The app version from the config takes priority; otherwise the package versionName is used,
	 * and the result is null if the lookup fails.
	 */
	@Nullable
	private String getAppVersion(@NonNull Context context) {
		if ((config != null) && (config.getAppVersion() != null)) {
			return config.getAppVersion();
		}

		String versionName = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			services.serverLog.logException(e, "SayMedManager.getAppVersion");
		}

		return versionName;
	}

	/**
	 * A new two-element list is built on each call; the banner placement is deliberately left out
	 * of the showing checks.
	 */
	private List<AdPlacement<?>> getAds() {
		return Arrays.asList(interstitialAd, rewardedAd);
	}

	public void addBannerListener(BannerListener listener) {
		bannerAd.addListener(listener);
	}

	public void addInterstitialListener(InterstitialListener listener) {
		interstitialAd.addListener(listener);
	}

	public void addRewardedListener(RewardedListener listener) {
		rewardedAd.addListener(listener);
	}

	public Boolean isGdprApplicable() {
		return services.privacy.isGdprApplicable();
	}

	public UserGdprConsent getGdprConsent() {
		return services.privacy.getCurrentGdprConsent();
	}

	public void grantGdprConsent2() {
		state.grantGdprConsent();
	}

	public void revokeGdprConsent2() {
		state.revokeGdprConsent();
	}

	public void addLogPlugin(ImpressionListener listener) {
		logPlugins.addLogPlugin(listener);
	}

	/**
	 * The pause is logged first, and then lifecycle listeners fire, which flushes the report queue
	 * and the server log.
	 */
	public void suspend() {
		services.serverLog.logEvent("suspendEvent");
		services.lifecycle.onPause();
	}

	/**
	 *  Logs a resume event and notifies lifecycle listeners.
	 */
	public void resume() {
		services.serverLog.logEvent("resumeEvent");
		services.lifecycle.onResume();
	}

	/**
	 * Before Started the listener is queued and is answered only once the manager reaches Started.
	 */
	public void getAdNetworks(AdNetworksListener listener) {
		state.getAdNetworksList(listener);
	}
}
