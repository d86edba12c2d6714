/*
 * Collects bidding tokens from every RTB adapter, merges them into one JSON payload and sends it
 * to the server as a hello. The same session also holds back queued actions until it finishes or
 * times out. The constructor requests tokens. start drops adapters without init config, starts an
 * hourly resend and schedules a first send at one second and a timeout at two seconds. A hello
 * reply or the timeout, whichever comes first, runs the queued actions once. The flags readyToSend
 * and sending keep at most one hello in flight, and new tokens or failures mark a resend.
 */
package unnamed;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Result;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class RtbSession {
    private final SdkContext services;
    private final ArrayList<RtbToken> rtbTokens = new ArrayList<>();
    private final ArrayList<RtbAdapter> pendingNetworks;
    private ArrayList<Runnable> pendingActions = new ArrayList<>();
    private final RunnableQueue tokenTimeout;
    private boolean finished = false;
    private boolean timedOut = false;
    private boolean started = false;

    private boolean readyToSend = false;
    private boolean sending = false;
    /**
     * Period of tokenTimeout; each run marks the session ready and sends the hello again.
     */
    private static final long HELLO_RETRY_INTERVAL_MS = 60 * 60 * 1000; // 60 min
    private static final long RETRY_DELAY_MS = 1000; // 1 sec
    /**
     * Delay before a new send attempt after a failed or rejected hello.
     */
    private static final long MAX_TOKEN_WAIT_MS = 4000; // 4 sec
    /**
     * After start, queued actions run after this delay even when no hello reply has arrived.
     */
    private static final long TIMEOUT_MS = 2000; // 2 sec

    private final Runnable trySendRunnable = new Runnable() {
        @Override
        public void run() {
            trySendHello();
        }
    };

    private final Runnable helloRunnable = new Runnable() {
        @Override
        public void run() {
            JsonObject payload = buildHelloPayload();

            services.server.helloRtb(payload)
                    .then(new Step<Boolean, Void>() {
                        @Override
                        public Result<Void> map(Boolean value) {
                            // A null or false reply is handled like an exception.
                            if (value != Boolean.TRUE) {
                                return recover(null);
                            }

                            // sending is cleared before trySendHello, so tokens that arrived
                            // during the request are sent right away.
                            sending = false;
                            finish(false);
                            trySendHello();
                            return successVoid();
                        }

                        @Override
                        public Result<Void> recover(Exception exception) {
                            sending = false;
                            finish(false);
                            // Marked ready again so the retry four seconds later actually sends.
                            readyToSend = true;
                            scheduleRetry();
                            return successVoid();
                        }
                    });
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finish(true);
        }
    };

    RtbSession(SdkContext services) {
        this.services = services;
        this.pendingNetworks = new ArrayList<>(RtbAdapter.getList(services));
        // Its runnable calls tokenTimeout.start again after each run.
        this.tokenTimeout = new RunnableQueue(services, HELLO_RETRY_INTERVAL_MS, new Runnable() {
            @Override
            public void run() {
                readyToSend = true;
                trySendHello();
                tokenTimeout.start();
            }
        });

        requestTokens();
    }

    /**
     * With no adapters, the session finishes at once and runWhenReady runs actions immediately.
     */
    private void requestTokens() {
        if (pendingNetworks.isEmpty()){
            finish(false);
            return;
        }

        // Iterates over a copy: a token can arrive on the SDK thread while this loop still runs on
        // the caller's thread, and onTokenReceived removes from pendingNetworks.
        for (final RtbAdapter adapter : new ArrayList<>(pendingNetworks)) {
            adapter.getToken()
                    .then(new Step<RtbToken, Void>() {
                        @Override
                        public Result<Void> map(RtbToken rtbToken) {
                            onTokenReceived(adapter, rtbToken);
                            return successVoid();
                        }

                        @Override
                        public Result<Void> recover(Exception exception) {
                            onTokenFailed(adapter);
                            services.serverLog.logError(adapter.getNetwork(), ErrorCodes.RTB_TOKEN_ERROR,
                                    "Can't get rtb token for " + adapter.getNetwork().toString(),
                                    exception, "RtbSession.start.recover");
                            return successVoid();
                        }
                    });
        }
    }

    /**
     * Only the first call has an effect.
     */
    public void start() {
        if (started) {
            return;
        }

        started = true;

        MedLogger.log(LogLevel.Info, "Start rtb session");

        tokenTimeout.start();

        ArrayList<RtbAdapter> adapters = new ArrayList<>(pendingNetworks);
        for (RtbAdapter adapter: adapters) {
            // An adapter whose network has no init config counts as failed, so the session does
            // not wait for its token.
            if (!services.config.hasInitConfig(adapter.getNetwork())) {
                onTokenFailed(adapter);
            }
        }

        // No timers are set when the session already finished or a hello is already in flight.
        if (!finished && !sending) {
            services.handler.postDelayed(trySendRunnable, RETRY_DELAY_MS);
            services.handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        }
    }

    /**
     * The adapter leaves the pending list whether or not its token is kept.
     */
    private void onTokenReceived(RtbAdapter adapter, RtbToken rtbToken) {
        pendingNetworks.remove(adapter);

        // A token is rejected when any of its keys is already used. For example, with an accepted
        // token holding a and b, a new token holding b and c is dropped, because b would be
        // overwritten in the payload.
        if (!isTokenCompatible(rtbToken)) {
            String errorMsg = String.format("Rtb token of network %s overrides tokens of other networks", adapter.getNetwork().toString());
            services.serverLog.logError(ErrorCodes.RTB_TOKEN_DUPLICATE, errorMsg);
            return;
        }

        rtbTokens.add(rtbToken);
        readyToSend = true;
        // While other networks are still pending before the first finish or timeout, the token
        // only waits; the delayed trySendRunnable or the last token sends it.
        if (finished || timedOut || pendingNetworks.isEmpty()) {
            trySendHello();
        }
    }

    private void onTokenFailed(RtbAdapter adapter) {
        pendingNetworks.remove(adapter);
        // With nothing pending and no tokens, there is nothing to send, so the session finishes
        // without a hello.
        if (pendingNetworks.isEmpty() && rtbTokens.isEmpty()) {
            finish(false);
        } else if(pendingNetworks.isEmpty()) {
            trySendHello();
        }
    }

    private boolean isTokenCompatible(RtbToken rtbToken) {
        Set<String> keys = rtbToken.getJsonToken().keySet();

        for (RtbToken token: rtbTokens) {
            for (String key: token.getJsonToken().keySet()) {
                if (keys.contains(key)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sends only when marked ready, not already sending, and holding at least one token.
     */
    private void trySendHello() {
        if (!readyToSend) {
            return;
        }

        if (sending) {
            return;
        }

        if (rtbTokens.isEmpty()) {
            return;
        }

        sending = true;
        readyToSend = false;
        // Cancels the delayed attempt, so it cannot start a second hello.
        services.handler.removeCallbacks(trySendRunnable);
        services.connectivity.runWhenConnected(helloRunnable);
    }

    private void scheduleRetry() {
        services.handler.postDelayed(trySendRunnable, MAX_TOKEN_WAIT_MS);
    }

    /**
     * May run more than once, for example on timeout and then on the hello reply; only the first
     * run finds actions to execute.
     */
    private void finish(boolean timeout) {
        services.handler.removeCallbacks(timeoutRunnable);

        if (timeout) {
            timedOut = true;
        } else {
            finished = true;
        }

        ArrayList<Runnable> actions = this.pendingActions;
        // Set to null so each queued action runs exactly once; runWhenReady checks the flags first
        // and never adds to the null list.
        this.pendingActions = null;

        if (actions == null){
            return;
        }

        for(Runnable r: actions) {
            // Each action runs in its own try, so one failing action is logged and the rest still
            // run.
            try {
                r.run();
            } catch (Exception e) {
                services.serverLog.logException(e, r.getClass().getCanonicalName());
            }
        }
    }

    /**
     * Copies the top-level entries of every accepted token into one object; the key check in
     * onTokenReceived keeps their keys apart.
     */
    @NonNull
    private JsonObject buildHelloPayload() {
        JsonObject payload = new JsonObject();
        for(RtbToken rtbToken: rtbTokens) {
            for (Map.Entry<String, JsonElement> entry: rtbToken.getJsonToken().entrySet()) {
                payload.add(entry.getKey(), entry.getValue());
            }
        }
        return payload;
    }

    /**
     * Before finish or timeout the action is queued; after it, the action runs at once on the
     * caller's thread.
     */
    void runWhenReady(Runnable r) {
        if (finished || timedOut) {
            r.run();
        } else {
            pendingActions.add(r);
        }
    }
}
