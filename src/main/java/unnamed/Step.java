/*
 * One stage from In to Out, expressed as a Result: map turns an input into a value, future,
 * failure or no result. recover handles an exception and by default returns noResult.
 */
package unnamed;

import by.pellevan.med.async.Result;

public abstract class Step<In, Out> {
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

    public abstract Result<Out> map(In input) throws Exception;

    public Result<Out> recover(Exception problem) throws Exception {
        return noResult();
    }
}
