/*
 * Sends events, errors and exceptions to the server, tagged either with an AdNetwork, for failures
 * outside any line item such as plugin init, or with the LineItem concerned.
 */
package unnamed;

public interface ServerLog {
    void logEvent(AdNetwork network, String eventMessage);

    void logError(AdNetwork network, int errorCode, String errorMessage);

    void logException(AdNetwork network, Throwable throwable, String message);

    void logEvent(LineItem item, String eventMessage);

    void logError(LineItem item, int errorCode, String errorMessage);

    void logException(LineItem item, Throwable throwable, String message);
}
