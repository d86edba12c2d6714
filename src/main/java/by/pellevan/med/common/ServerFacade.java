/*
 * Wraps the mediation HTTP API with retry rules for the hello (config) and waterfall requests, and
 * delivers GDPR consent changes durably. Failed fetches are retried. With NO_TIMEOUT they never
 * give up; otherwise they resolve to Cache once counted connected time reaches the limit. A
 * successful hello stores player data, downstream config and init configs, then calls
 * initManager.onConfigUpdated; giving up on hello calls it too. Waterfall requests first run hello
 * if no hello has succeeded. A consent change is saved to the config cache and resent whenever
 * connected, every 10 s, until the server answers TRUE.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Result;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppContext;
import unnamed.ConfigDefaults;
import unnamed.DebugOverrides;
import unnamed.ErrorCodes;
import unnamed.EventReporter;
import unnamed.Future;
import unnamed.Futures;
import unnamed.HelloResponse;
import unnamed.HttpMediationService;
import unnamed.JsonReport;
import unnamed.LineItem;
import unnamed.SdkContext;
import unnamed.ServerApi;
import unnamed.Step;
import unnamed.WaterfallRequest;
import unnamed.WaterfallResponse;

public final class ServerFacade {
    private final SdkContext components;
    private final ServerApi api;

    /**
     * NO_TIMEOUT makes a fetch retry until it succeeds. After GIVE_UP_MILLIS of counted time, each
     * retry waits one retry delay instead of firing at once.
     */
    private static final int NO_TIMEOUT = -1;
    private static final int SERVER_TIMEOUT_MILLIS = 2500;
    private static final int GIVE_UP_MILLIS = 20000;

    /**
     * This is set only by a successful hello. Until then, waterfall fetches run hello first.
     */
    private boolean initialConfigsFetched = false;

    private static final long GDPR_RETRY_MILLIS = 10 * 1000;

    private static final long FOREGROUND_DELAY_MILLIS = 1500;
    private static final long BACKGROUND_DELAY_MILLIS = 5000;

    private static final String GDPR_DELIVERY_STATUS_KEY = "gdprDeliveryStatus";

    private GdprDeliveryStatus deliveryStatus;

    /**
     * Only gates the start logs. It is true from fetchInitialConfigs until hello is cached or
     * given up.
     */
    private boolean fetchingHello = false;

    public ServerFacade(AppContext appContext, EventReporter eventReporter, SdkContext components) {
        this.components = components;
        api = new HttpMediationService(appContext, eventReporter, components);
    }

    public void init() {
        if (!DebugOverrides.clearGdprConsentOnStart()) {
            restoreGdprStatus();
        }
    }

    private void restoreGdprStatus() {
        String status = this.components.config.getCache()
                .getForClass(this.getClass())
                .getString(GDPR_DELIVERY_STATUS_KEY);

        // A missing or Delivered status leaves nothing to resend.
        if (GdprDeliveryStatus.ShouldGrant.name().equals(status)) {
            grantGdprConsent();
        } else if (GdprDeliveryStatus.ShouldRevoke.name().equals(status)) {
            revokeGdprConsent();
        }
    }

    public Future<FetchResult> fetchInitialConfigs() {
        fetchingHello = true;

        // With cached configs, one hello attempt is made and a failure falls back to Cache. With
        // none, hello is retried with no time limit.
        if (this.components.config.hasInitialConfigs()) {
            if (DebugOverrides.isStartLogEnabled())
                this.components.serverLog.logEvent("fetchInitialConfigs once");
            return api.hello().then(new Step<HelloResponse, FetchResult>() {
                @Override
                public Result<FetchResult> map(HelloResponse in) {
                    cacheHelloResponse(in);
                    return success(FetchResult.Server);
                }

                @Override
                public Result<FetchResult> recover(Exception error) {
                    giveUpHello();
                    return success(FetchResult.Cache);
                }
            });
        } else {
            if (DebugOverrides.isStartLogEnabled())
                this.components.serverLog.logEvent("fetchInitialConfigs - never give up");
            return fetchHello(NO_TIMEOUT);
        }
    }

    public Future<FetchResult> fetchServerConfigs() {
        // With cached configs to fall back on, the fetch resolves to Cache after 2500 ms of
        // failures; otherwise it keeps retrying.
        int giveUpAfterMillis = this.components.config.hasInitialConfigs()
                ? SERVER_TIMEOUT_MILLIS
                : NO_TIMEOUT;

        return fetchHello(giveUpAfterMillis);
    }

    public Future<FetchResult> fetchWaterfalls(ConfigDefaults config) {
        List<String> zoneIds = config.getWaterfalls();
        ArrayList<WaterfallRequest> requests = new ArrayList<WaterfallRequest>(zoneIds.size());
        for (String id : zoneIds) {
            requests.add(WaterfallRequest.initial(id));
        }

        return fetchWaterfalls(requests);
    }

    public Future<FetchResult> fetchWaterfalls(final List<WaterfallRequest> requests) {
        // An empty list sends no request and resolves to Cache on the handler.
        if (requests.isEmpty()) {
            this.components.serverLog.logError(ErrorCodes.INVALID_REQUEST, "fetchWaterfalls request got empty list");
            return Futures.result(FetchResult.Cache, this.components.handler);
        }

        final int giveupAfterMillis;
        // When every requested waterfall is already cached, failures give up after 2500 ms;
        // otherwise retries continue indefinitely.
        if (this.components.config.hasAllWaterfalls(requests)) {
            giveupAfterMillis = SERVER_TIMEOUT_MILLIS;
        } else {
            giveupAfterMillis = NO_TIMEOUT;
        }

        if (initialConfigsFetched) {
            checkGdprState();
            return fetchWaterfallsFromServer(requests, giveupAfterMillis, 0);
        } else {
            // Hello runs with the same give-up limit. If it ends in Cache, the waterfall request
            // is skipped and Cache is returned.
            return fetchHelloRecursive(giveupAfterMillis, 0)
                    .then(new Step<FetchResult, FetchResult>() {
                        @Override
                        public Result<FetchResult> map(FetchResult in) {
                            if (in == FetchResult.Cache) {
                                return success(FetchResult.Cache);
                            }

                            checkGdprState();
                            return future(fetchWaterfallsFromServer(requests, giveupAfterMillis, 0));
                        }
                    });
        }
    }

    private void checkGdprState() {
        // The consistency check and its log run only on the first server request per instance.
        if (gdprChecked) {
            return;
        }

        gdprChecked = true;

        // null means applicability is not yet known, which is logged as its own case.
        Boolean gdprApplicable = this.components.privacy.isGdprApplicable();
        if (gdprApplicable == null) {
            this.components.serverLog.logError(
                    ErrorCodes.GDPR_CONSISTENCY_ERROR,
                    "Requesting server while privacy.isGdprApplicable status is unknown");
        } else if (gdprApplicable
                && this.components.privacy.getCurrentGdprConsent() == UserGdprConsent.Unknown) {
            this.components.serverLog.logError(
                    ErrorCodes.GDPR_CONSISTENCY_ERROR,
                    "Requesting server while Gdpr is Applicable and consent status is Unknown");
        }
    }

    public void sendReports(List<JsonReport> reports) {
        api.sendReports(reports);
    }

    public Future<Boolean> helloRtb(JsonObject hello) {
        return api.helloRtb(hello);
    }

    public void notifyRtbWinner(String auctionId, LineItem winner) {
        api.notifyRtbWinner(auctionId, winner);
    }

    public void notifyRtbNoWinner(String auctionId) {
        api.notifyRtbNoWinner(auctionId);
    }

    private Future<FetchResult> fetchAfterDelay(long millis, final FetchAction action) {
        return Futures.delay(millis, this.components.handler)
                .then(new Step<Void, FetchResult>() {
                    @Override
                    public Result<FetchResult> map(Void in) throws Exception {
                        // The action is created only when the delay fires, so the request starts
                        // then and not when it is scheduled.
                        return pending(action.run());
                    }
                });
    }

    private long getRetryDelay() {
        return this.components.lifecycle.isInForeground()
                ? FOREGROUND_DELAY_MILLIS
                : BACKGROUND_DELAY_MILLIS;
    }

    private boolean shouldDelayRetry(int giveupAfterMillis, int timePassedMillis) {
        // A retry is delayed when offline, or when a never-give-up fetch has passed 20000 ms. For
        // example, with NO_TIMEOUT and 21000 ms counted, the retry waits 1500 ms in foreground or
        // 5000 ms in background. With a finite limit, only being offline causes a delay.
        return (giveupAfterMillis == NO_TIMEOUT && timePassedMillis > GIVE_UP_MILLIS)
                || !this.components.connectivity.isConnected();
    }

    private Future<FetchResult> fetchWaterfallsFromServer(
            final List<WaterfallRequest> requests,
            final int giveupAfterMillis,
            final int timePassedMillis) {

        // Uptime is used so each attempt's own duration can be added to the running total on
        // failure.
        final long startMillis = SystemClock.uptimeMillis();

        return api.getWaterfalls(requests).then(new Step<WaterfallResponse, FetchResult>() {
            @Override
            public Result<FetchResult> map(WaterfallResponse in) {
                cacheWaterfalls(in);
                return success(FetchResult.Server);
            }

            @Override
            public Result<FetchResult> recover(Exception error) {
                // Consider a 2500 ms limit. A first failure after 1800 ms connected gives 1800, so
                // the request is retried. A second failure after 900 ms gives 2700, so the fetch
                // resolves to Cache without caching anything.
                int timePassed = computeTimePassed(startMillis, timePassedMillis);

                if (giveupAfterMillis == NO_TIMEOUT) {
                    return pending(fetchWaterfallsWithRetry(requests, giveupAfterMillis, timePassed));
                } else if (timePassed >= giveupAfterMillis) {
                    return success(FetchResult.Cache);
                } else {
                    return pending(fetchWaterfallsWithRetry(requests, giveupAfterMillis, timePassed));
                }
            }
        });
    }

    /**
     * When shouldDelayRetry is true, the retry waits one retry delay. Otherwise it is sent at once.
     */
    private Future<FetchResult> fetchWaterfallsWithRetry(
            final List<WaterfallRequest> requests,
            final int giveupAfterMillis,
            final int timePassedMillis) {

        if (shouldDelayRetry(giveupAfterMillis, timePassedMillis)) {
            return fetchAfterDelay(
                    getRetryDelay(),
                    new FetchAction() {
                        @Override
                        public Future<FetchResult> run() {
                            return fetchWaterfallsFromServer(requests, giveupAfterMillis, timePassedMillis);
                        }
                    }
            );
        } else {
            return fetchWaterfallsFromServer(requests, giveupAfterMillis, timePassedMillis);
        }
    }

    private Future<FetchResult> fetchHello(int giveupAfterMillis) {
        return fetchHelloRecursive(giveupAfterMillis, 0);
    }

    private Future<FetchResult> fetchHelloRecursive(
            final int giveupAfterMillis,
            final int timePassedMillis) {

        // Timing works as in fetchWaterfallsFromServer. The difference is that giving up here also
        // notifies initManager.
        final long startMillis = SystemClock.uptimeMillis();

        return api.hello().then(new Step<HelloResponse, FetchResult>() {
            @Override
            public Result<FetchResult> map(HelloResponse in) {
                cacheHelloResponse(in);
                return success(FetchResult.Server);
            }

            @Override
            public Result<FetchResult> recover(Exception error) {
                if (fetchingHello && DebugOverrides.isStartLogEnabled()) {
                    ServerFacade.this.components.serverLog.logEvent("ServerFacade.recursiveFetchServerConfigs.recover");
                }
                int timePassed = computeTimePassed(startMillis, timePassedMillis);

                if (giveupAfterMillis == NO_TIMEOUT) {
                    return pending(fetchHelloWithDelay(giveupAfterMillis, timePassed));
                } else if (timePassed >= giveupAfterMillis) {
                    // This lets plugin init proceed on whatever configs are already cached.
                    giveUpHello();
                    ServerFacade.this.components.serverLog.logEvent("Using cached data");
                    return success(FetchResult.Cache);
                } else {
                    return pending(fetchHelloWithDelay(giveupAfterMillis, timePassed));
                }
            }
        });
    }

    private Future<FetchResult> fetchHelloWithDelay(
            final int giveupAfterMillis,
            final int timePassedMillis) {

        if (shouldDelayRetry(giveupAfterMillis, timePassedMillis)) {
            if (fetchingHello && DebugOverrides.isStartLogEnabled()) {
                this.components.serverLog.logEvent(
                        String.format(
                                Locale.ENGLISH,
                                "delayFetchServerConfigs delay: %d, giveupAfterMillis: %d, timePassedMillis: %d, isConnected %s, isInForeground %s",
                                getRetryDelay(),
                                giveupAfterMillis,
                                timePassedMillis,
                                this.components.connectivity.isConnected(),
                                this.components.lifecycle.isInForeground()));
            }

            return fetchAfterDelay(
                    getRetryDelay(),
                    new FetchAction() {
                        @Override
                        public Future<FetchResult> run() {
                            return fetchHelloRecursive(giveupAfterMillis, timePassedMillis);
                        }
                    }
            );
        } else {
            if (fetchingHello && DebugOverrides.isStartLogEnabled()) {
                this.components.serverLog.logEvent(
                        String.format(
                                Locale.ENGLISH,
                                "delayFetchServerConfigs no delay, giveupAfterMillis: %d, timePassedMillis: %d, isConnected %s, isInForeground %s",
                                giveupAfterMillis,
                                timePassedMillis,
                                this.components.connectivity.isConnected(),
                                this.components.lifecycle.isInForeground()));
            }
            return fetchHelloRecursive(giveupAfterMillis, timePassedMillis);
        }
    }

    // --- GDPR ---- //

    public void grantGdprConsent() {
        // Queued retries and connectivity waits for an earlier change are dropped first. The
        // status is saved, then a send is requested once connected.
        cancelGdprRetry();
        saveDeliveryStatus(GdprDeliveryStatus.ShouldGrant);
        retryGdprWhenConnected.run();
    }

    public void revokeGdprConsent() {
        cancelGdprRetry();
        saveDeliveryStatus(GdprDeliveryStatus.ShouldRevoke);
        retryGdprWhenConnected.run();
    }

    private void cancelGdprRetry() {
        this.components.handler.removeCallbacks(retryGdprWhenConnected);
        this.components.connectivity.forget(sendGdprRunnable);
    }

    private boolean gdprChecked = false;

    /**
     * This is posted with a delay for retries, and removed by cancelGdprRetry through the handler.
     */
    private final Runnable retryGdprWhenConnected = new Runnable() {
        @Override
        public void run() {
            components.connectivity.runWhenConnected(sendGdprRunnable);
        }
    };

    private final Runnable sendGdprRunnable = new Runnable() {
        @Override
        public void run() {
            // Status is read at run time, so a send always delivers the latest saved change, not
            // the one that scheduled it.
            if (deliveryStatus == null
                    || deliveryStatus == GdprDeliveryStatus.Delivered) {
                return;
            }

            // This snapshot is compared on success to see whether a newer change arrived while the
            // request was out.
            final GdprDeliveryStatus sent = deliveryStatus;
            boolean hasConsent = sent == GdprDeliveryStatus.ShouldGrant;
            api.changeGdprConsent(hasConsent).then(new Step<Boolean, Void>() {
                @Override
                public Result<Void> map(Boolean in) {
                    // Anything but TRUE, including null, counts as not accepted. It is retried
                    // after 10 s, again waiting for connectivity. An accepted change that was
                    // replaced meanwhile leaves the newer one to be delivered.
                    if (in == Boolean.TRUE) {
                        if (deliveryStatus == sent) saveDeliveryStatus(GdprDeliveryStatus.Delivered);
                    } else {
                        // retry later
                        components.handler.postDelayed(retryGdprWhenConnected, GDPR_RETRY_MILLIS);
                    }

                    return successVoid();
                }

                @Override
                public Result<Void> recover(Exception error) {
                    // A failed request is retried the same way as a refusal, after 10 s and once
                    // connected.
                    components.handler.postDelayed(retryGdprWhenConnected, GDPR_RETRY_MILLIS);
                    return successVoid();
                }
            });
        }
    };

    private void saveDeliveryStatus(GdprDeliveryStatus status) {
        // The status is persisted so restoreGdprStatus can resend an undelivered change after a
        // restart.
        components.config.getCache()
                .getForClass(getClass())
                .edit()
                .putString(GDPR_DELIVERY_STATUS_KEY, status.name())
                .apply();
        deliveryStatus = status;
    }

    private int computeTimePassed(long startMillis, int timePassedMillis) {
        // Time spent offline is not counted toward the give-up limit. An attempt started at uptime
        // 1000 that fails at 3000 adds 2000 ms only if connected when it fails.
        if (this.components.connectivity.isConnected()) {
            return timePassedMillis + (int) (SystemClock.uptimeMillis() - startMillis);
        } else {
            return timePassedMillis;
        }
    }

    private void cacheHelloResponse(HelloResponse response) {
        if (fetchingHello && DebugOverrides.isStartLogEnabled()) {
            this.components.serverLog.logEvent("ServerFacade.cacheHelloResponse");
        }

        // The flags are cleared before storing config, so later waterfall requests skip the hello
        // step.
        fetchingHello = false;
        initialConfigsFetched = true;

        this.components.config.setPlayerData(response.getPlayerResponse(), response.getPlayerJson());
        this.components.config.setDownStreamConfig(response.getDownStreamConfig(), response.getDownStreamConfigJson());
        this.components.config.setInitConfigs(response.getNetworks());
        this.components.privacy.setPlayerData(response.getPlayerResponse(), response.getPlayerJson());
        // The call comes last so queueConfiguredPlugins sees the freshly stored init configs.
        this.components.initManager.onConfigUpdated();
    }

    private void giveUpHello() {
        if (fetchingHello && DebugOverrides.isStartLogEnabled()) {
            this.components.serverLog.logEvent("ServerFacade.giveupHello");
        }

        fetchingHello = false;
        this.components.initManager.onConfigUpdated();
    }

    private void cacheWaterfalls(WaterfallResponse response) {
        // The response goes both to config and to rtbManager.
        this.components.config.setWaterfalls(response);
        this.components.rtbManager.setWaterfalls(response);
    }

    /**
     * Stored by name() and matched by name on restore, so renaming a constant loses a saved
     * status.
     */
    enum GdprDeliveryStatus {
        Delivered, ShouldGrant, ShouldRevoke
    }

    interface FetchAction {
        Future<FetchResult> run();
    }

    /**
     * Server means a fresh response was stored. Cache means the caller must rely on previously
     * stored data.
     */
    public enum FetchResult {
        Cache, Server
    }
}
