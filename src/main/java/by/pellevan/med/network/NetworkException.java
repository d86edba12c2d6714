/*
 * Checked base exception for network failures, optionally wrapping the exception that caused them.
 */
package by.pellevan.med.network;

public class NetworkException extends Exception {
    public NetworkException() {}
    public NetworkException(Exception e) {
        super(e);
    }
}
