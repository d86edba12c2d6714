/*
 * Single-method callback that reports an exception with a context message.
 */
package unnamed;

/**
 * Receives exceptions that would otherwise be lost, such as those thrown by handler messages.
 */
public interface ExceptionLogger {
    void logException(Throwable throwable, String message);
}
