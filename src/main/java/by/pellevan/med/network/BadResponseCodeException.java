/*
 * A network failure that carries the response code, the url and an optional body. For code 404,
 * url u and a null body the message is "(404) for url u"; a body is appended after "\nBody:\n".
 */
package by.pellevan.med.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BadResponseCodeException extends UnexpectedNetworkException {
    public BadResponseCodeException(String url, int code, @Nullable String body) {
        _url = url;
        _code = code;
        _body = body;
    }

    @Override
    public String getMessage() {
        return "(" + _code + ") for url " + _url + bodyPart();
    }

    @NonNull
    private String bodyPart() {
        return _body == null ? "" : "\nBody:\n" + _body;
    }

    private final String _url;
    private final int _code;
    @Nullable
    private final String _body;
}
