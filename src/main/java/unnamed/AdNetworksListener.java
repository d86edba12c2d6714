/*
 * Single-method callback interface taking the list of PluginConfig objects.
 */
package unnamed;

import java.util.List;

/**
 * Receives the registered network plugins once the SDK has started.
 */
public interface AdNetworksListener {
    void onSayMedPluginConfigs(List<PluginConfig> configs);
}
