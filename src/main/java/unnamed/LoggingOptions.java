package unnamed;

/**
 * Parse options with chaining setters. Logging is dropped entirely when silentNull is set or when
 * built without an EventReporter.
 */
public class LoggingOptions {
    private boolean silentNull = false;
    private boolean allowRtb = true;
    private final ErrorLogger services;

    public LoggingOptions() {
        this.services = null;
    }

    public LoggingOptions(ErrorLogger services) {
        this.services = services;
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

    /**
     * RTB line items pass only while allowRtb is set; all other items always pass.
     */
    public boolean consumeLineItem(LineItem lineItem) {
        if (lineItem.isRtbLineItem()) { return allowRtb; }
        else { return true; }
    }

    public void logException(int code, Throwable e, String details) {
        if (silentNull || services == null) { return; }
        services.logException(code, e, details);
    }

    public void logError(int code, String message) {
        if (silentNull || services == null) { return; }
        services.logError(code, message);
    }
}
