package unnamed;

/**
 * Read side of an asynchronous result. Steps are never run inside then(): they are always posted
 * to the future's handler, even when the future has already settled.
 */
public interface Future<E> {
    /**
     * The returned future is settled by the step's Result: map runs on success, recover on failure.
     */
    <Out> Future<Out> then(Step<E, Out> step);

    /**
     * Values pass through; only failures of the recoverable's problem class reach it.
     */
    Future<E> recover(Recoverable<?, E> recoverable);
}
