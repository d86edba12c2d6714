/*
 * Base for error handlers that act on one exception type: subclasses implement recover for Problem
 * and build results with the Result helpers. adapt wraps a handler as a Step whose map passes
 * values through unchanged and whose recover forwards only matching exceptions, returning noResult
 * for all others.
 */
package unnamed;

import by.pellevan.med.async.Result;

public abstract class Recoverable<Problem extends Exception, Out> {
    /**
     * Runtime type token, needed because the generic Problem is erased and cannot be checked with
     * instanceof.
     */
    private final Class<Problem> problemClass;

    protected Result<Out> success(Out x) {
        return Result.value(x);
    }

    protected Result<Out> future(Future<Out> future) {
        return Result.future(future);
    }

    protected Result<Void> successVoid() {
        return Result.value(null);
    }

    protected Result<Out> pending(Future<Out> next) {
        return Result.tailRec(next);
    }

    protected Result<Out> failure(Exception problem) {
        return Result.failure(problem);
    }

    protected Result<Out> noResult() {
        return Result.noResult();
    }

    public Recoverable(Class<Problem> problemClass) {
        this.problemClass = problemClass;
    }

    static <Out> Step<Out, Out> adapt(Recoverable<?, Out> recovered) {
        return new Recovering<>(recovered);
    }

    public abstract Result<Out> recover(Problem problem);

    static class Recovering<Problem extends Exception, Out> extends Step<Out, Out> {
        private final Recoverable<Problem, Out> source;

        private Recovering(Recoverable<Problem, Out> source) {
            this.source = source;
        }

        @Override
        public Result<Out> map(Out input) {
            return success(input);
        }

        @Override
        public Result<Out> recover(Exception problem) {
            // isInstance also matches subclasses of problemClass, so the unchecked cast below
            // holds.
            if (source.problemClass.isInstance(problem)) {
                return source.recover((Problem) problem);
            } else {
                return noResult();
            }
        }
    }
}
