/*
 * Holds the outcome of one asynchronous step: nothing, a plain value, a future to follow, a future
 * marked for tail recursion, or a failure. Static factories pick the kind, and each private
 * constructor sets the single field that belongs to it, leaving the others null. The tag enums
 * exist only to choose between constructor overloads.
 */
package by.pellevan.med.async;

import unnamed.Future;

public class Result<E> {

    private final E value;
    private final Future<E> future;
    private final Exception failure;
    private final Type type;

    public static <Any> Result<Any> noResult() {
        return new Result<Any>(NoResultTag.NoResult);
    }

    public static <E> Result<E> value(E value) {
        return new Result<E>(value, ValueTag.Value);
    }

    public static <E> Result<E> future(Future<E> future) {
        return new Result<E>(future, FutureTag.Future);
    }

    public static <E> Result<E> tailRec(Future<E> future) {
        return new Result<E>(future, TailRecTag.TailRec);
    }

    public static <E> Result<E> failure(Exception exception) {
        return new Result<E>(exception, FailureTag.Failure);
    }

    /**
     * A Value result whose value is null still counts as non-empty. A Future or Failure result
     * counts as empty when its payload is null. The null result itself also counts as empty.
     */
    public static boolean isEmpty(Result<?> result) {
        return result == null
                || result.type == Type.NoResult
                || (result.type == Type.Future && result.future == null)
                || (result.type == Type.Failure && result.failure == null);
    }

    private Result(E value, Result.ValueTag type) {
        this.value = value;
        this.future = null;
        this.failure = null;
        this.type = Type.Value;
    }

    private Result(Future<E> future, Result.FutureTag type) {
        this.value = null;
        this.future = future;
        this.failure = null;
        this.type = Type.Future;
    }

    /**
     * future and tailRec both pass a Future, so they need different tag types to reach different
     * constructors. The tag argument itself is never read.
     */
    private Result(Future<E> future, TailRecTag type) {
        this.value = null;
        this.future = future;
        this.failure = null;
        this.type = Type.TailRec;
    }

    private Result(Exception failure, Result.FailureTag type) {
        this.value = null;
        this.future = null;
        this.failure = failure;
        this.type = Type.Failure;
    }

    private Result(Result.NoResultTag type) {
        this.value = null;
        this.future = null;
        this.failure = null;
        this.type = Type.NoResult;
    }

    /**
     * Both conditions must hold, so a TailRec result built from a null future is not treated as
     * tail recursive.
     */
    public boolean isTailRec() {
        return future != null && type == Type.TailRec;
    }

    public boolean hasFuture() {
        return future != null;
    }

    public boolean hasFailure() {
        return failure != null;
    }

    public E getValue() {
        return value;
    }

    public Future<E> getFuture() {
        return future;
    }

    public Exception getFailure() {
        return failure;
    }

    /**
     * This is the discriminator for the stored kind. Callers outside the package only see it
     * through isEmpty, isTailRec and the null checks on the getters.
     */
    enum Type {
        NoResult, Value, Future, TailRec, Failure
    }
    enum NoResultTag {
        NoResult
    }

    enum ValueTag {
        Value
    }

    enum FutureTag {
        Future
    }

    enum TailRecTag {
        TailRec
    }

    enum FailureTag {
        Failure
    }
}
