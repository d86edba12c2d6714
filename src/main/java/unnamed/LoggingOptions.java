/*
 * Settings with chainable setters: whether parse errors are logged, and whether RTB line items are
 * accepted. Logging goes to an optional ErrorLogger.
 */
package unnamed;

public class LoggingOptions {
    private boolean silentNull = false;
    private boolean allowRtb = true;
    private final ErrorLogger logger;

    public LoggingOptions() {
        this.logger = null;
    }

    public LoggingOptions(ErrorLogger logger) {
        this.logger = logger;
    }

    public LoggingOptions silentNullOnParseErrors(boolean value) {
        silentNull = value;
        return this;
    }

    public LoggingOptions allowRtbLineItems(boolean value) {
        allowRtb = value;
        return this;
    }

    public boolean silentNullOnParseErrors() { return silentNull; }
    public boolean allowRtbLineItems() { return allowRtb; }

    public boolean consumeLineItem(LineItem lineItem) {
        // Items that are not RTB are always accepted; RTB items are accepted only while allowRtb
        // is true.
        if (lineItem.isRtbLineItem()) { return allowRtb; }
        else { return true; }
    }

    public void logException(int code, Throwable e, String details) {
        // Nothing is logged while the silent flag is set, or when the no-argument constructor left
        // the logger null.
        if (silentNull || logger == null) { return; }
        logger.logException(code, e, details);
    }

    public void logError(int code, String message) {
        if (silentNull || logger == null) { return; }
        logger.logError(code, message);
    }
}
