/*
 * PluginInitializer creates one adapter per registered module through that module's factory. It
 * reads getConfig for the flags and the shared config, and calls init with a non-null JSON config
 * and a callback.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * One network's SDK initialization. Completion or failure is reported through Callback.
 */
public interface InitAdapter {
    static interface InitAdapterFactory {
        InitAdapter create(AdDependencies deps);
    }

    static interface Callback {
        void onInitialized();

        void onError(int code, String message, @Nullable Throwable e);
    }

    AdapterConfig getConfig();

    void init(JsonObject config, final Callback callback);

    /**
     * Returning null here makes PluginInitializer skip the network altogether.
     */
    public static final InitAdapterFactory NONE = new InitAdapterFactory() {
        @Override
        public InitAdapter create(AdDependencies deps) {
            return null;
        }
    };
}
