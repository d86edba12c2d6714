/*
 * Wraps a shared PluginConfig together with RTB-specific settings. The private constructor copies
 * the builder's fields, so a config already built does not change when the builder is changed and
 * built again.
 */
package unnamed;

/**
 * Per-plugin settings with final fields, created only through AdapterConfigBuilder.
 */
public class RtbPluginConfig {
    private final PluginConfig sharedConfig;
    private final boolean waitInitialized;


    private RtbPluginConfig(AdapterConfigBuilder adapterConfigBuilder) {
        sharedConfig = adapterConfigBuilder.sharedConfig;
        waitInitialized = adapterConfigBuilder.waitInitialized;
    }

    public PluginConfig getSharedConfig() {
        return sharedConfig;
    }

    public boolean needWaitInitialized() {
        return waitInitialized;
    }


    /**
     * Builder whose PluginConfig is fixed at construction; only waitInitialized can change before
     * build.
     */
    public static class AdapterConfigBuilder {
        private final PluginConfig sharedConfig;

        /**
         * Defaults to true. Unless a plugin turns it off, RtbAdapter.getToken waits for network
         * init before asking for a token.
         */
        private boolean waitInitialized = true;

        public AdapterConfigBuilder(PluginConfig sharedConfig) {
            this.sharedConfig = sharedConfig;
        }

        public AdapterConfigBuilder needWaitInitialized(boolean waitInitialized) {
            this.waitInitialized = waitInitialized;
            return this;
        }

        public RtbPluginConfig build() {
            return new RtbPluginConfig(this);
        }
    }
}
