/*
 * Keeps plugins in a thread-safe map keyed by each plugin's own id and rejects null, empty or
 * repeated ids. initializeAll then hands every plugin registered at that moment the API object
 * looked up from the service registry, in one pass that can run only once per instance.
 */
package com.pridanix.core.plugin;

import com.pridanix.api.PridaNixAPI;
import com.pridanix.api.plugin.PridaNixPlugin;
import com.pridanix.api.plugin.PluginRegistry;
import com.pridanix.api.services.ServiceRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class PluginRegistryImpl implements PluginRegistry {
    private final ConcurrentHashMap<String, PridaNixPlugin> plugins = new ConcurrentHashMap<>();
    /**
     * Set on the first initializeAll call before any plugin runs, so a later call throws even if
     * the first one stopped on a failing plugin.
     */
    private volatile boolean initialized = false;

    @Override
    public void register(PridaNixPlugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("plugin must not be null");
        String pluginId = plugin.getPluginId();
        if (pluginId == null || pluginId.isEmpty()) throw new IllegalArgumentException("pluginId must not be null or empty");
        // A repeated id throws and leaves the plugin registered first in place.
        if (plugins.containsKey(pluginId)) throw new IllegalArgumentException("Plugin already registered: " + pluginId);
        plugins.put(pluginId, plugin);
    }

    @Override
    public void unregister(String pluginId) {
        plugins.remove(pluginId);
    }

    @Override
    public PridaNixPlugin get(String pluginId) {
        return plugins.get(pluginId);
    }

    @Override
    public Collection<PridaNixPlugin> getAll() {
        // Read-only wrapper over the map's live values view, so later registrations and removals
        // show through it.
        return Collections.unmodifiableCollection(plugins.values());
    }

    @Override
    public void initializeAll() {
        if (initialized) throw new IllegalStateException("Plugins already initialized");
        initialized = true;
        for (PridaNixPlugin plugin : plugins.values()) {
            try {
                // Each plugin gets the same API object fetched from the service registry. The map
                // gives no particular order, and the first exception ends the loop, wrapped with
                // the failing plugin's id, leaving the later plugins uninitialized.
                plugin.onInitialize(PridaNixAPI.getRegistry().get(ServiceRegistry.class).get(PridaNixAPI.class));
            } catch (Exception e) {
                throw new RuntimeException("Failed to initialize plugin: " + plugin.getPluginId(), e);
            }
        }
    }
}
