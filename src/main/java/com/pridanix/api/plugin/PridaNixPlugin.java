package com.pridanix.api.plugin;

import com.pridanix.api.PridaNixAPI;

/**
 * PridaNixPlugin represents an external developer plugin.
 */
public interface PridaNixPlugin {
    void onInitialize(PridaNixAPI api);
    /**
     * This ID is the key the plugin registry uses for lookup and unregistration.
     */
    String getPluginId();
    String getVersion();
}
