/*
 * Handler bound to the main looper that catches any Exception thrown by a dispatched message or
 * callback and logs it instead of letting it propagate.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MainHandler extends Handler {

    private final ExceptionLogger logger;

    public MainHandler(ExceptionLogger logger) {
        super(Looper.getMainLooper());
        this.logger = logger;
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            logger.logException(e, "MainHandler.dispatchMessage");
        }
    }
}
