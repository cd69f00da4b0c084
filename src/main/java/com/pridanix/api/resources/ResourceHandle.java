/*
 * Exposes a named resource, its allocation time and its state: allocated, released or orphaned.
 */
package com.pridanix.api.resources;

public interface ResourceHandle
{
    String getName();
    Object getResource();
    long getAllocationTime();
    ResourceState getState();

    enum ResourceState
    {
        ALLOCATED,
        RELEASED,
        ORPHANED
    }
}
