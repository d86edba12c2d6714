/*
 * A network failure for a url whose response had no body; the message reads "for url <url>".
 */
package by.pellevan.med.network;

public class EmptyBodyException extends UnexpectedNetworkException {
    public EmptyBodyException(String url) {
        _url = url;
    }

    @Override
    public String getMessage() {
        return "for url " + _url;
    }

    private final String _url;
}
