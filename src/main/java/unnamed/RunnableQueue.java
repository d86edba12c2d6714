/*
 * Runs every Runnable in the inherited callbacks collection when onTimeout is called. Any
 * exception is logged under the runnable's class name, and the remaining runnables still run.
 */
package unnamed;

public class RunnableQueue extends DelayedCallbacks<Runnable> {

    private final SdkContext sdk;

    public RunnableQueue(SdkContext sdk, long timeoutMillis, Runnable timeoutCallback) {
        super(sdk, timeoutMillis, timeoutCallback);
        this.sdk = sdk;
    }

    @Override
    protected void onTimeout() {
        for (Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (Exception e) {
                sdk.serverLog.logException(e, callback.getClass().getSimpleName());
            }
        }
    }
}
