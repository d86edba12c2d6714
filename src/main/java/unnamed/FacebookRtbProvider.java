/*
 * Supplies the Facebook bidder token for RTB requests as a future. The first getToken starts a
 * background thread that asks the SDK for a token once per second until it gets a non-empty one,
 * and the same future is handed to every later caller. If that future fails, the cached future is
 * cleared so that the next getToken starts over.
 */
package unnamed;

import by.pellevan.med.async.Result;

import com.facebook.ads.BidderTokenProvider;

public class FacebookRtbProvider implements RtbPlugin {
    private static final String tokenKey = "facebookBidderToken";
    static final RtbPluginFactory factory = FacebookRtbProvider::new;

    private final RtbPluginConfig config = new RtbPluginConfig.AdapterConfigBuilder(FacebookPlugin.pluginConfig).build();
    private final AdDependencies environment;
    /**
     * Cached token request; null before the first getToken and again after a failure.
     */
    private Future<RtbToken> tokenFuture = null;

    private FacebookRtbProvider(AdDependencies environment) {
        this.environment = environment;
    }

    @Override
    public RtbPluginConfig getConfig() {
        return this.config;
    }

    @Override
    public Future<RtbToken> getToken() {
        if (this.tokenFuture == null) {
            this.tokenFuture = this.requestToken();
        }
        return this.tokenFuture;
    }

    private Future<RtbToken> requestToken() {
        // Resolved from the worker thread started below; the future is built on
        // environment.handler.
        final HandlerFuture<RtbToken> deferred = new HandlerFuture<>(this.environment.handler);
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Poll the SDK until it hands out a non-empty bidder token
                    while (true) {
                        String token = BidderTokenProvider.getBidderToken(FacebookRtbProvider.this.environment.contextReference.getAppContext());
                        if (token != null && !token.isEmpty()) {
                            deferred.resolve(new RtbToken.JsonRtbToken(tokenKey, token));
                            return;
                        }
                        // An interrupt during this sleep leaves the loop through the catch and
                        // rejects the future.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // If reject itself throws, both the original and the reject exception are
                    // logged so neither is lost.
                    try {
                        deferred.reject(e);
                    } catch (Exception ex) {
                        FacebookRtbProvider.this.environment.log.logException(AdNetwork.Facebook, e, "FacebookRtb.newTokenFuture");
                        FacebookRtbProvider.this.environment.log.logException(AdNetwork.Facebook, ex, "FacebookRtb.newTokenFuture.reject");
                    }
                }
            }
        }, "AdBridge-FbBidderTokenResolver");
        thread.start();

        final Future<RtbToken> deferredFuture = deferred.getFuture();
        // On failure the cached future is cleared so that a later getToken retries; noResult
        // passes the exception on to the callers.
        return deferredFuture.recover(new Recoverable<Exception, RtbToken>(Exception.class) {
            @Override
            public Result<RtbToken> recover(Exception input) {
                FacebookRtbProvider.this.tokenFuture = null;
                return noResult();
            }
        });
    }
}
