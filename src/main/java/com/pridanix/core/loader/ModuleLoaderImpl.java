package com.pridanix.core.loader;

import com.pridanix.api.loader.ModuleDescriptor;
import com.pridanix.api.loader.ModuleLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleLoaderImpl implements ModuleLoader {

    private final Map<String, ModuleDescriptor> descriptors = new ConcurrentHashMap<>();
    private final Map<String, Boolean> loaded = new ConcurrentHashMap<>();

    @Override
    public void discoverModules() {
        ServiceLoader<ModuleDescriptor> loader = ServiceLoader.load(ModuleDescriptor.class);
        for (ModuleDescriptor desc : loader) {
            // The first descriptor seen for an id wins; discovering again never replaces one
            // already held.
            descriptors.putIfAbsent(desc.getId(), desc);
        }
    }

    @Override
    public void loadModule(String moduleId) {
        ModuleDescriptor desc = descriptors.get(moduleId);
        if (desc == null) {
            throw new IllegalArgumentException("Module not found: " + moduleId);
        }
        // Dependencies load depth first, while this module is marked false (loading), so modules
        // that need each other stop here. If a dependency is unknown, the method throws and this
        // module stays unloaded.
        if (loaded.putIfAbsent(moduleId, false) != null) return;
        try {
            for (String dep : desc.getDependencies()) {
                if (!loaded.getOrDefault(dep, false)) {
                    loadModule(dep);
                }
            }
        } catch (RuntimeException e) {
            loaded.remove(moduleId);
            throw e;
        }
        loaded.put(moduleId, true);
    }

    @Override
    public void unloadModule(String moduleId) {
        // Only this module's flag is cleared; modules that depend on it stay marked as loaded.
        loaded.remove(moduleId);
    }

    @Override
    public ModuleDescriptor getDescriptor(String moduleId) {
        return descriptors.get(moduleId);
    }

    @Override
    public List<ModuleDescriptor> getAllModules() {
        return Collections.unmodifiableList(new ArrayList<>(descriptors.values()));
    }

    public boolean isLoaded(String moduleId) {
        return loaded.getOrDefault(moduleId, false);
    }

    public int getLoadedCount() {
        // Entries are false only while loading, true once loaded, and removed on unload, so outside
        // a load the size equals the number of loaded modules.
        return loaded.size();
    }
}
