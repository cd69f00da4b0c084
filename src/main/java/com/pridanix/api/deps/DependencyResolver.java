package com.pridanix.api.deps;

import com.pridanix.api.loader.ModuleDescriptor;

import java.util.List;
import java.util.Set;

/**
 * Dependency resolver for modules.
 */
public interface DependencyResolver {

    /**
     * Resolve the dependencies of a module
     * @return true if all dependencies resolved
     */
    boolean resolve(ModuleDescriptor descriptor);

    /**
     * Get unresolved dependencies
     */
    Set<String> getUnresolved();

    /**
     * Get resolved dependency order
     */
    List<ModuleDescriptor> getResolutionOrder();
}
