/*
 * One constructor takes no cause, for failures without an underlying exception; the other wraps
 * the cause.
 */
package by.pellevan.med.network;

/**
 * A network failure that is worth reporting to the server log: a bad reply, or an error that is
 * not a plain connection problem.
 */
public class UnexpectedNetworkException extends NetworkException {
    public UnexpectedNetworkException() {}
    public UnexpectedNetworkException(Exception e) {
        super(e);
    }
}
