/*
 * Specifies how Future chains behave: each Step's map or recover is run later, posted to the
 * Handler the future was made with, and its Result (success, failure, noResult, future or pending)
 * settles the future that then() or recover() returned. The tests run on Robolectric's paused main
 * looper, so nothing runs until idle() drains it. That lets a test build a chain, check that
 * nothing ran yet, then idle and check outcomes. outcome() attaches a recording step whose array
 * fills in only after idling. The last test uses its own HandlerThread to check threading and
 * HandlerFuture's once-only settling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FutureTest {
    private final Handler main = new Handler(Looper.getMainLooper());

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records how a future settled: the value, or the failure. */
    private static <E> Object[] outcome(Future<E> future) {
        // Slot 0 holds the value and slot 1 the exception; both stay null until the looper runs
        // the step, and a null value is stored as the string "null" so a settled null differs from
        // not yet settled.
        final Object[] out = new Object[2];
        future.then(new Step<E, Void>() {
            @Override
            public Result<Void> map(E input) {
                out[0] = input == null ? "null" : input;
                return noResult();
            }

            @Override
            public Result<Void> recover(Exception problem) {
                // The failure is recorded and then declined by returning noResult; nothing listens
                // to the future this then() returns, so declining changes nothing here.
                out[1] = problem;
                return noResult();
            }
        });
        return out;
    }

    /**
     * Adds n to its input, showing that a value flows through several steps, for example 1 then +1
     * then +1 gives 3.
     */
    private static Step<Integer, Integer> plus(final int n) {
        return new Step<Integer, Integer>() {
            @Override
            public Result<Integer> map(Integer input) {
                return success(input + n);
            }
        };
    }

    @Test
    public void stepsRunLaterOnTheHandlerAndTheirResultSettlesTheNextFuture() {
        final boolean[] ran = {false};
        Future<Integer> next = Futures.result(1, main).then(new Step<Integer, Integer>() {
            @Override
            public Result<Integer> map(Integer input) {
                ran[0] = true;
                return success(input + 1);
            }
        });
        Object[] two = outcome(next);
        // next already has one listener; a second then() on it gets the same value 2 and adds 1,
        // so one future can feed several chains.
        Object[] three = outcome(next.then(plus(1)));
        assertFalse("a step never runs inside then()", ran[0]);
        idle();
        assertEquals(2, two[0]);
        assertEquals(3, three[0]);
        // A listener added after settling still gets the value, again only through the handler.
        Object[] late = outcome(next);
        assertEquals(null, late[0]);
        idle();
        assertEquals(2, late[0]);

        final IOException boom = new IOException("boom");
        // failure() and a thrown exception reject; the throwing step's own recover is not asked.
        Object[] failed = outcome(Futures.result(1, main).then(new Step<Integer, Integer>() {
            @Override
            public Result<Integer> map(Integer input) {
                return failure(boom);
            }
        }));
        final boolean[] recoverAsked = {false};
        Object[] thrown = outcome(Futures.result(1, main).then(new Step<Integer, Integer>() {
            @Override
            public Result<Integer> map(Integer input) throws Exception {
                // The exception thrown from map rejects the next future with the very same object,
                // not wrapped, as assertSame checks below.
                throw boom;
            }

            @Override
            public Result<Integer> recover(Exception problem) {
                recoverAsked[0] = true;
                return success(0);
            }
        }));
        idle();
        assertSame(boom, failed[1]);
        assertSame(boom, thrown[1]);
        assertFalse(recoverAsked[0]);
    }

    @Test
    public void failurePassesOnUntilARecoverTakesIt() {
        final Exception boom = new IllegalStateException("boom");
        final boolean[] mapped = {false};
        // map is never called on a rejected future; the failure skips it and rejects the future
        // that then() returns.
        Future<Integer> failed = Futures.<Integer>reject(boom, main).then(new Step<Integer, Integer>() {
            @Override
            public Result<Integer> map(Integer input) {
                mapped[0] = true;
                return success(input);
            }
        });
        // Declined by class (Recoverable) and by noResult (Step.recover default) alike.
        Future<Integer> declined = failed.recover(new Recoverable<IOException, Integer>(IOException.class) {
            @Override
            public Result<Integer> recover(IOException problem) {
                return success(-1);
            }
        });
        // plus(1) is skipped the same way, so stillFailed records the original boom object two
        // declines later.
        Object[] stillFailed = outcome(declined.then(plus(1)));
        // This Recoverable's class matches IllegalStateException, so it takes boom and settles the
        // chain with 7.
        Object[] recovered = outcome(declined.recover(new Recoverable<IllegalStateException, Integer>(IllegalStateException.class) {
            @Override
            public Result<Integer> recover(IllegalStateException problem) {
                return success(7);
            }
        }));
        // On a successful future recover is skipped, and 5 passes through unchanged although the
        // class Exception would match anything.
        Object[] valueThrough = outcome(Futures.result(5, main).recover(new Recoverable<Exception, Integer>(Exception.class) {
            @Override
            public Result<Integer> recover(Exception problem) {
                return success(-1);
            }
        }));
        idle();
        assertFalse(mapped[0]);
        assertSame(boom, stillFailed[1]);
        assertEquals(7, recovered[0]);
        assertEquals(5, valueThrough[0]);
    }

    @Test
    public void futureAndPendingAdoptTheOutcomeOfAnotherFuture() throws Exception {
        // Settled only by an explicit resolve or reject; until then every future adopting it stays
        // unsettled.
        final HandlerFuture<String> later = new HandlerFuture<>(main);
        Object[] adopted = outcome(Futures.result(1, main).then(new Step<Integer, String>() {
            @Override
            public Result<String> map(Integer input) {
                // future(later) makes the future then() returns adopt later's outcome, so adopted
                // stays empty until later.resolve below.
                return future(later);
            }
        }));
        final IOException boom = new IOException("boom");
        Object[] adoptedFailure = outcome(Futures.result(1, main).then(new Step<Integer, String>() {
            @Override
            public Result<String> map(Integer input) {
                // pending on an already rejected future adopts its failure, so the same boom
                // reaches the listener.
                return pending(Futures.<String>reject(boom, main));
            }
        }));
        Object[] delayed = outcome(Futures.result(1, main).then(new Step<Integer, Void>() {
            @Override
            public Result<Void> map(Integer input) {
                // Futures.delay settles with no value only after 1000 ms of looper time, so the
                // first idle() leaves delayed empty.
                return pending(Futures.delay(1000, main));
            }
        }));
        idle();
        assertEquals(null, adopted[0]);
        assertSame(boom, adoptedFailure[1]);
        assertEquals(null, delayed[0]);
        later.resolve("done");
        // Advancing the paused clock by 1000 ms fires the delay and also runs the steps that
        // resolve() posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("done", adopted[0]);
        assertEquals("null", delayed[0]);
    }

    @Test
    public void aLongChainOfPendingDoesNotGrowTheStack() {
        // A retry that calls itself through pending, as the server retries do while offline.
        Step<Integer, String> retry = new Step<Integer, String>() {
            @Override
            public Result<String> map(Integer left) {
                // Each level returns pending on a new future whose step is this same retry,
                // counting down from 20000 to 0.
                return left == 0 ? success("done") : pending(Futures.result(left - 1, main).then(this));
            }
        };
        // Twenty thousand nested adoptions can only finish if settling one future does not call
        // into the next recursively on the stack.
        Object[] out = outcome(Futures.result(20000, main).then(retry));
        idle();
        assertEquals("done", out[0]);
    }

    @Test
    public void settlesOnceFromAnyThreadAndRunsStepsOnTheHandlerThread() throws Exception {
        final HandlerThread thread = new HandlerThread("FutureTest");
        thread.start();
        try {
            // Steps of this future run on thread's looper, not the main one, so this test waits on
            // latches instead of idling.
            final HandlerFuture<Integer> deferred = new HandlerFuture<>(new Handler(thread.getLooper()));
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<Object> seen = new AtomicReference<>();
            deferred.getFuture().then(new Step<Integer, Void>() {
                @Override
                public Result<Void> map(Integer input) {
                    // Stores the value only when the step ran on the handler's own thread, so
                    // running elsewhere fails the check for 42.
                    seen.set(Thread.currentThread() == thread ? input : "wrong thread");
                    done.countDown();
                    return noResult();
                }
            });
            Thread other = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Resolving from a third thread; an exception here is put into seen, which
                        // would fail the check for 42.
                        deferred.resolve(42);
                    } catch (AlreadyFinishedException e) {
                        seen.set(e);
                    }
                }
            });
            other.start();
            other.join(5000);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(42, seen.get());
            try {
                // A HandlerFuture settles once: a second resolve, or a reject after resolve,
                // throws AlreadyFinishedException.
                deferred.resolve(1);
                fail("second resolve");
            } catch (AlreadyFinishedException expected) {
            }
            try {
                deferred.reject(new IOException());
                fail("reject after resolve");
            } catch (AlreadyFinishedException expected) {
            }
        } finally {
            thread.quit();
        }
    }
}
