/*
 * Static factories for HandlerFuture instances bound to a given handler: one already resolved, one
 * already rejected, and one resolved with null after a delay. Settling still posts each listener
 * to the handler, so steps chained on these futures run later, never inside the call that adds
 * them.
 */
package unnamed;

import android.os.Handler;

/**
 * Futures that are settled from the start or after a delay.
 */
public final class Futures {
    private Futures() {
    }

    public static <T> Future<T> result(T value, Handler handler) {
        HandlerFuture<T> future = new HandlerFuture<>(handler);
        future.settle(false, value, null);
        return future;
    }

    public static <T> Future<T> reject(Exception problem, Handler handler) {
        HandlerFuture<T> future = new HandlerFuture<>(handler);
        future.settle(true, null, problem);
        return future;
    }

    /**
     * Resolves with null once the handler has waited the given time.
     */
    public static Future<Void> delay(long millis, Handler handler) {
        final HandlerFuture<Void> future = new HandlerFuture<>(handler);
        // The runnable waits in the handler's own queue, so the future settles on the handler's
        // thread about millis later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                future.settle(false, null, null);
            }
        }, millis);
        return future;
    }
}
