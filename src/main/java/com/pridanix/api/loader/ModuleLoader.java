/*
 * Contract for discovering modules, loading or unloading one by id, and looking up their
 * descriptors singly or all together.
 */
package com.pridanix.api.loader;

import java.util.List;

public interface ModuleLoader {
    void discoverModules();
    void loadModule(String id);
    void unloadModule(String id);
    ModuleDescriptor getDescriptor(String id);
    List<ModuleDescriptor> getAllModules();
}
