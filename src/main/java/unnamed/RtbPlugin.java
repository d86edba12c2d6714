package unnamed;

/**
 * A network's bidding token source; NONE always yields no plugin, and getList skips null plugins.
 */
public interface RtbPlugin {
    RtbPluginConfig getConfig();
    Future<RtbToken> getToken();

    interface RtbPluginFactory {
        RtbPlugin create(AdDependencies adDependencies);
    }

    RtbPluginFactory NONE = new RtbPluginFactory() {
        @Override
        public RtbPlugin create(AdDependencies adDependencies) {
            return null;
        }
    };
}
