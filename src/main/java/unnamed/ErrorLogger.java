/*
 * Adds plain events and numeric-coded error and exception reports to ExceptionLogger.
 */
package unnamed;

/**
 * Events, coded errors and exceptions that are not tied to a network or line item.
 */
public interface ErrorLogger extends ExceptionLogger {
    void logEvent(String message);

    void logError(int code, String message);

    void logException(int code, Throwable throwable, String message);
}
