/*
 * Checked exception with a fixed message; callers must catch or declare it.
 */
package by.pellevan.med.async;

/**
 * Thrown by a second resolve or reject of the same Deferred.
 */
public class AlreadyFinishedException extends Exception {
    public AlreadyFinishedException() {
        super("The future has already finished");
    }
}
