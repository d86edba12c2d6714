/*
 * Holds one network plugin's init settings: its shared plugin config and two flags that
 * PluginInitializer reads. It is built only through the nested Builder and has no setters.
 */
package unnamed;

public final class AdapterConfig {
    private final PluginConfig shared;
    private boolean appStartRequired;
    private boolean configurationRequired;

    private AdapterConfig(Builder builder) {
        shared = builder.shared;
        appStartRequired = builder.appStartRequired;
        configurationRequired = builder.configurationRequired;
    }

    public boolean needsAppStarted() {
        return appStartRequired;
    }
    public boolean needsConfiguration() {
        return configurationRequired;
    }

    public PluginConfig getShared() {
        return shared;
    }

    public static class Builder {
        final PluginConfig shared;
        /**
         * By default an app start is not required but configuration is. When a network that needs
         * configuration gets no init config, PluginInitializer logs a configuration error.
         */
        boolean appStartRequired = false;
        boolean configurationRequired = true;

        public Builder(PluginConfig shared) {
            this.shared = shared;
        }

        public AdapterConfig build() {
            return new AdapterConfig(this);
        }

        public Builder needsAppStarted(boolean value) {
            appStartRequired = value;
            return this;
        }

        public Builder needsConfiguration(boolean value) {
            configurationRequired = value;
            return this;
        }
    }
}
