/*
 * Final step of a chain that maps any value to a void success and, in recover, logs unexpected
 * errors and still succeeds, so the chain does not fail at this step.
 */
package unnamed;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Result;
import by.pellevan.med.network.NetworkException;
import by.pellevan.med.network.UnexpectedNetworkException;

public class NetworkErrorReporter extends Step<Object, Void> {
    @Nullable private final EventReporter serverLog;

    public NetworkErrorReporter(EventReporter serverLog) {
        this.serverLog = serverLog;
    }

    public NetworkErrorReporter() {
        this.serverLog = null;
    }

    @Override
    public Result<Void> map(Object o) throws Exception {
        return successVoid();
    }

    @Override
    public Result<Void> recover(Exception e) {
        // Logs an UnexpectedNetworkException or any exception that is not a NetworkException; a
        // plain NetworkException is not logged. Without a server log the error goes to MedLogger
        // at Error level.
        if (e instanceof UnexpectedNetworkException || !(e instanceof NetworkException)) {
            if (serverLog == null)
                MedLogger.log(LogLevel.Error, "", e);
            else
                serverLog.logException(e, "ReportNetworkErrors");
        }
        return successVoid();
    }

    /**
     * An unchecked cast of this; it suits any input type because map ignores its argument.
     */
    public <E> Step<E, Void> errors() {
        return (Step<E, Void>)this;
    }
}
