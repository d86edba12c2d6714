/*
 * Immutable value object set once in the constructor. The getters return the fields unchanged,
 * except getCanonicalPluginVersion, which formats the int through SdkConstants.canonical.
 */
package unnamed;

/**
 * A network plugin's identity: its network, its own version (a yyyyMMddNN date number) and the
 * version of the network SDK it wraps.
 */
public final class PluginConfig {
    private final AdNetwork network;
    /**
     * Stored as an int; getCanonicalPluginVersion builds the dotted text form on each call.
     */
    private final int pluginVersion;
    private final String sdkVersion;

    public PluginConfig(AdNetwork network, int pluginVersion, String sdkVersion) {
        this.network = network;
        this.pluginVersion = pluginVersion;
        this.sdkVersion = sdkVersion;
    }

    public AdNetwork getPluginNetwork() {
        return network;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * The plugin version as dotted parts, e.g. 2020050501 gives "2020.05.05.01".
     */
    public String getCanonicalPluginVersion() {
        return SdkConstants.canonical(pluginVersion);
    }
}
