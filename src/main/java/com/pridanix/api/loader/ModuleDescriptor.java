/*
 * Describes a module by its id and version plus the set of ids it depends on.
 */
package com.pridanix.api.loader;

import java.util.Set;

public interface ModuleDescriptor {
    String getId();
    String getVersion();
    Set<String> getDependencies();
}
