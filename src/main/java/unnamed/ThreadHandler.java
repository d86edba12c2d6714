/*
 * Handler for a given looper that logs Exceptions thrown during dispatch instead of propagating
 * them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ThreadHandler extends Handler {

    private final long threadId;
    private final ExceptionLogger logger;

    public ThreadHandler(Looper looper, ExceptionLogger logger) {
        super(looper);
        threadId = looper.getThread().getId();
        this.logger = logger;
    }

    public void tryDeliverImmediate(Runnable job) {
        // Compares against the looper thread's id captured at construction; on a match the job
        // runs before this returns, otherwise it is queued.
        if (Thread.currentThread().getId() == threadId) {
            job.run();
        } else {
            post(job);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            logger.logException(e, "MedHandler.dispatchMessage");
        }
    }
}
