/*
 * Exposes a Future plus resolve and reject calls that may throw AlreadyFinishedException.
 */
package unnamed;

import by.pellevan.med.async.AlreadyFinishedException;

public interface Deferred<E> {
    public Future<E> getFuture();
    public void resolve(E value) throws AlreadyFinishedException;
    public void reject(Exception problem) throws AlreadyFinishedException;
}
