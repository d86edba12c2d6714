/*
 * Checks that ConnectivityMonitor runs work at once before init and while online, holds it while
 * offline, and runs it on reconnect. Connectivity is faked by swapping the active NetworkInfo on
 * Robolectric's connectivity manager shadow. The CONNECTIVITY_ACTION broadcast is delivered on the
 * main looper, while the monitor's work runs on a HandlerThread behind ThreadHandler. So the test
 * idles the main looper and then drains the handler before it reads the counters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Discards every log call, so the monitor and handler under test can be built without any log
     * output.
     */
    private static final ErrorLogger LOGGER = new ErrorLogger() {
        @Override public void logEvent(String message) {}
        @Override public void logError(int code, String message) {}
        @Override public void logException(int code, Throwable throwable, String message) {}
        @Override public void logException(Throwable throwable, String message) {}
    };

    /**
     * Makes the active network a Wi-Fi network that reports connected or disconnected; it sends no
     * broadcast itself, so the test sends CONNECTIVITY_ACTION separately after going online.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /**
     * Each run adds one, so a counter shows how many times a given Runnable actually ran.
     */
    private static Runnable counting(final AtomicInteger count) {
        return new Runnable() {
            @Override
            public void run() {
                count.incrementAndGet();
            }
        };
    }

    /** Returns once every message posted to the handler before this call has run. */
    private static void drain(ThreadHandler handler) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        // A handler runs its messages in order, so the latch opens only after everything posted
        // earlier; the 5-second bound turns a stuck thread into a failed assertion rather than a
        // hang.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void queuedWorkWaitsWhileOfflineRunsOnReconnectAndCanBeForgotten() throws Exception {
        HandlerThread thread = new HandlerThread("ConnectivityMonitorTest");
        thread.start();
        try {
            ThreadHandler handler = new ThreadHandler(thread.getLooper(), LOGGER);
            ConnectivityMonitor monitor = new ConnectivityMonitor(handler, LOGGER);
            AtomicInteger beforeInit = new AtomicInteger();
            // Before init the monitor treats itself as connected, and the work runs synchronously
            // inside this call, since the assert follows with no drain.
            monitor.runWhenConnected(counting(beforeInit));
            assertEquals("connected until init", 1, beforeInit.get());

            setOnline(false);
            monitor.init(context);
            assertFalse(monitor.isConnected());
            AtomicInteger fetched = new AtomicInteger();
            AtomicInteger forgotten = new AtomicInteger();
            Runnable fetch = counting(fetched);
            Runnable dropped = counting(forgotten);
            monitor.runWhenConnected(fetch);
            // The same Runnable queued twice runs only once on reconnect, as the assert below
            // shows, so duplicates in the queue collapse.
            monitor.runWhenConnected(fetch);
            monitor.runWhenConnected(dropped);
            // forget removes queued work before it can run; its counter stays at zero after the
            // reconnect.
            monitor.forget(dropped);
            // Draining here shows that nothing queued while offline was slipped onto the handler
            // anyway.
            drain(handler);
            assertEquals(0, fetched.get());

            setOnline(true);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast receiver runs on the main looper, so the main looper is idled before
            // the handler is drained.
            shadowOf(Looper.getMainLooper()).idle();
            drain(handler);
            // A second drain lets any message posted by work from the first drain run too, before
            // the counts are read.
            drain(handler);
            assertTrue(monitor.isConnected());
            assertEquals("queued once, run once", 1, fetched.get());
            assertEquals(0, forgotten.get());

            // Connected again: work runs at once and nothing stays queued for the next reconnect.
            monitor.runWhenConnected(fetch);
            assertEquals(2, fetched.get());
        } finally {
            thread.quit();
        }
    }
}
