/*
 * Allocates, releases and fetches named resources by type, and validates, cleans up, shuts down
 * and reports metrics.
 */
package com.pridanix.api.resources;

public interface ResourceManager
{
    ResourceHandle allocate(String name, Object resource);
    void release(String name);
    <T> T get(String name, Class<T> type);
    void validate();
    void cleanup();
    void shutdown();
    ResourceMetrics getMetrics();
}
