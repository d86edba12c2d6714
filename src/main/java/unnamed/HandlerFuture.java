/*
 * Holds one outcome, a value or an exception, guarded by the object's lock, plus a list of
 * Runnables waiting for it. settle records the outcome once and posts every waiting Runnable. then
 * either queues a new Runnable or posts it at once if the future has already settled. Each
 * Runnable calls deliver, which reads the outcome, runs the step's map or recover, and settles the
 * next future from the Result, adopting a returned future when there is one.
 */
package unnamed;

import android.os.Handler;

import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Result;

import java.util.ArrayList;

/**
 * A Deferred and its own Future. It settles once, from any thread; every listener runs as a post
 * on the handler, so a step never runs inside then() or inside resolve/reject, and a chain of
 * adopted futures unwinds one post at a time instead of growing the stack.
 */
public final class HandlerFuture<E> implements Deferred<E>, Future<E> {
    private final Handler handler;
    /**
     * Pending deliveries; emptied when the future settles, after which then posts directly and
     * adds nothing here.
     */
    private final ArrayList<Runnable> listeners = new ArrayList<>();
    /**
     * Set once under the lock; the three outcome fields below mean something only after it is
     * true.
     */
    private boolean finished;
    private boolean failed;
    private E value;
    private Exception failure;

    public HandlerFuture(Handler handler) {
        this.handler = handler;
    }

    @Override
    public Future<E> getFuture() {
        return this;
    }

    @Override
    public void resolve(E value) throws AlreadyFinishedException {
        // settle returns false once the future has settled, so a second resolve or reject throws
        // AlreadyFinishedException.
        if (!settle(false, value, null)) {
            throw new AlreadyFinishedException();
        }
    }

    @Override
    public void reject(Exception problem) throws AlreadyFinishedException {
        if (!settle(true, null, problem)) {
            throw new AlreadyFinishedException();
        }
    }

    /**
     * Returns false when the future had already settled.
     */
    boolean settle(boolean failed, E value, Exception failure) {
        ArrayList<Runnable> waiting;
        synchronized (this) {
            if (finished) {
                return false;
            }
            finished = true;
            this.failed = failed;
            this.value = value;
            this.failure = failure;
            // The list is copied inside the lock and posted outside it, so handler.post is never
            // called while this lock is held.
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : waiting) {
            handler.post(listener);
        }
        return true;
    }

    @Override
    public <Out> Future<Out> then(final Step<E, Out> step) {
        final HandlerFuture<Out> next = new HandlerFuture<>(handler);
        Runnable listener = new Runnable() {
            @Override
            public void run() {
                deliver(step, next);
            }
        };
        boolean settled;
        synchronized (this) {
            // Checking and adding under one lock means a concurrent settle either finds this
            // listener in the list or this call sees finished and posts it itself; it is never
            // dropped or posted twice.
            settled = finished;
            if (!settled) {
                listeners.add(listener);
            }
        }
        if (settled) {
            handler.post(listener);
        }
        return next;
    }

    @Override
    public Future<E> recover(Recoverable<?, E> recoverable) {
        return then(Recoverable.adapt(recoverable));
    }

    /**
     * Runs on the handler once this future has settled.
     */
    private <Out> void deliver(Step<E, Out> step, HandlerFuture<Out> next) {
        boolean failed;
        E value;
        Exception failure;
        // The outcome is read under the lock so that values written by settle on another thread
        // are visible here.
        synchronized (this) {
            failed = this.failed;
            value = this.value;
            failure = this.failure;
        }
        Result<Out> result;
        try {
            // Either branch may throw; the exception then fails next instead of escaping onto the
            // handler thread.
            result = failed ? step.recover(failure) : step.map(value);
        } catch (Exception e) {
            next.settle(true, null, e);
            return;
        }
        if (Result.isEmpty(result)) {
            // A declined recover passes the original failure on; an empty map gives null.
            next.settle(failed, null, failure);
        } else if (result.hasFuture()) {
            // The step returned a future, so next settles only when that one does.
            next.adopt(result.getFuture());
        } else if (result.hasFailure()) {
            next.settle(true, null, result.getFailure());
        } else {
            next.settle(false, result.getValue(), null);
        }
    }

    /**
     * Takes on the outcome of source. The listener is posted by source, so the outcome reaches
     * this future one handler message later, whatever the length of the chain.
     */
    private void adopt(Future<E> source) {
        // The future that then creates for this step is never read; the step only forwards the
        // outcome into this future and returns an empty Result.
        source.then(new Step<E, Void>() {
            @Override
            public Result<Void> map(E input) {
                settle(false, input, null);
                return noResult();
            }

            @Override
            public Result<Void> recover(Exception problem) {
                settle(true, null, problem);
                return noResult();
            }
        });
    }
}
