package com.pridanix.api.plugin;

import java.util.Collection;

/**
 * Central registry for plugins.
 */
public interface PluginRegistry {
    /**
     * Registers a new plugin.
     *
     * @param plugin The plugin to register
     */
    void register(PridaNixPlugin plugin);

    /**
     * Unregisters a plugin.
     *
     * @param pluginId The plugin ID to unregister
     */
    void unregister(String pluginId);

    /**
     * Gets a plugin by ID.
     *
     * @param pluginId The plugin ID
     * @return The plugin or null
     */
    PridaNixPlugin get(String pluginId);

    /**
     * Gets all registered plugins.
     *
     * @return Collection of all plugins
     */
    Collection<PridaNixPlugin> getAll();

    /**
     * Initializes all registered plugins.
     */
    void initializeAll();
}
