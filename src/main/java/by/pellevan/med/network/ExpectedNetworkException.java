/*
 * Only wraps the cause; the subclass itself, not any field, marks the failure as expected.
 */
package by.pellevan.med.network;

/**
 * A network failure that happens in normal use (no connection, broken transfer); it is not
 * reported to the server log.
 */
public class ExpectedNetworkException extends NetworkException {
    public ExpectedNetworkException(Exception e) {
        super(e);
    }
}
