/*
 * Recovery for any Exception: a NetworkException yields an empty result, and anything else fails
 * wrapped in UnexpectedNetworkException.
 */
package unnamed;

import by.pellevan.med.async.Result;
import by.pellevan.med.network.NetworkException;
import by.pellevan.med.network.UnexpectedNetworkException;

public class NetworkErrorRecovery extends Recoverable {
    public NetworkErrorRecovery() {
        super(Exception.class);
    }

    @Override
    public Result recover(Exception e) {
        if (e instanceof NetworkException)
            return noResult();
        else
            return failure(new UnexpectedNetworkException(e));
    }

    /**
     * Returns this object retyped so it fits chains of any value type E.
     */
    public <E> Recoverable<Exception, E> errors()
    {
        return this;
    }
}
