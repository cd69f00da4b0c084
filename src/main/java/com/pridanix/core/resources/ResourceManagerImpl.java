/*
 * Keeps named resources in a map, each wrapped in a handle that holds the object, its allocation
 * time and a state, plus counters for allocations, releases and orphans. allocate adds a handle,
 * and release removes it and adds its lifetime to a running total. validate marks handles with no
 * object as orphaned, and cleanup removes orphaned and over-age handles. shutdown blocks further
 * allocation and empties the map, and getMetrics reads the counters.
 */
package com.pridanix.core.resources;

import com.pridanix.api.resources.ResourceHandle;
import com.pridanix.api.resources.ResourceManager;
import com.pridanix.api.resources.ResourceMetrics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Engine-side resource manager implementation.
 * Tracks resource allocations, detects orphans, and performs cleanup.
 */
public class ResourceManagerImpl implements ResourceManager {

    /**
     * Keyed by name. A handle stays here from allocate until release, cleanup or shutdown removes
     * it, and only handles still here can be looked up or validated.
     */
    private final ConcurrentHashMap<String, ResourceHandleImpl> resources = new ConcurrentHashMap<>();
    private final AtomicInteger allocatedCount = new AtomicInteger();
    private final AtomicInteger releasedCount = new AtomicInteger();
    private final AtomicInteger orphanedCount = new AtomicInteger();
    private final AtomicLong totalAllocationTime = new AtomicLong();
    /**
     * Volatile so a shutdown on one thread stops allocate on other threads. No method sets it back
     * to false.
     */
    private volatile boolean shutdown = false;

    @Override
    public ResourceHandle allocate(String name, Object resource) {
        if (shutdown) throw new IllegalStateException("ResourceManager is shut down");
        // A duplicate name is rejected only while the earlier handle is still in the map; the
        // check and the insert are one step, so two allocations of one name cannot both pass.
        ResourceHandleImpl handle = new ResourceHandleImpl(name, resource);
        if (resources.putIfAbsent(name, handle) != null) {
            throw new IllegalArgumentException("Resource already allocated: " + name);
        }
        allocatedCount.incrementAndGet();
        return handle;
    }

    @Override
    public void release(String name) {
        // Removing first means only the caller that gets the handle back counts it, so releasing a
        // name twice, or an unknown name, changes nothing.
        ResourceHandleImpl handle = resources.remove(name);
        if (handle != null) {
            handle.state = ResourceHandle.ResourceState.RELEASED;
            releasedCount.incrementAndGet();
            // Only handles released here add to the total; handles dropped by cleanup or shutdown
            // do not. Example: a handle allocated at nanoTime 1,000 and released at 5,000 adds
            // 4,000 ns.
            long elapsed = System.nanoTime() - handle.allocationTime;
            totalAllocationTime.addAndGet(elapsed);
        }
    }

    @Override
    public <T> T get(String name, Class<T> type) {
        ResourceHandleImpl handle = resources.get(name);
        if (handle == null) return null;
        // The type argument is not consulted. The cast is unchecked, so an object of another type
        // fails only where the caller uses the result, and an unknown name yields null.
        return (T) handle.resource;
    }

    @Override
    public void validate() {
        // The resource field is final, so a null here came from allocate, which accepts null. Only
        // ALLOCATED handles are checked, so each is counted once; marked handles stay in the map
        // until cleanup removes them.
        for (ResourceHandleImpl handle : resources.values()) {
            if (handle.state == ResourceHandle.ResourceState.ALLOCATED
                    && handle.resource == null) {
                handle.state = ResourceHandle.ResourceState.ORPHANED;
                orphanedCount.incrementAndGet();
            }
        }
    }

    @Override
    public void cleanup() {
        long now = System.nanoTime();
        // 60 s in nanoseconds. Example: a handle allocated 61 s before this call has an age of
        // 61,000,000,000, above the threshold, so it takes the second branch.
        long orphanThreshold = 60_000_000_000L;
        Iterator<ResourceHandleImpl> iterator = resources.values().iterator();
        while (iterator.hasNext()) {
            ResourceHandleImpl handle = iterator.next();
            // A handle with a null resource is counted only as orphaned. A handle older than 60 s
            // is counted as both orphaned and released. Handles that validate() already marked
            // and counted ORPHANED are removed.
            if (handle.state == ResourceHandle.ResourceState.ALLOCATED && handle.resource == null) {
                handle.state = ResourceHandle.ResourceState.ORPHANED;
                orphanedCount.incrementAndGet();
                iterator.remove();
            } else if (now - handle.allocationTime > orphanThreshold
                    && handle.state == ResourceHandle.ResourceState.ALLOCATED) {
                handle.state = ResourceHandle.ResourceState.ORPHANED;
                orphanedCount.incrementAndGet();
                releasedCount.incrementAndGet();
                iterator.remove();
            } else if (handle.state == ResourceHandle.ResourceState.ORPHANED) {
                iterator.remove();
            }
        }
    }

    @Override
    public void shutdown() {
        // Set before the loop so that any allocate starting after this point throws. ORPHANED
        // handles are dropped here without adding to releasedCount.
        shutdown = true;
        for (ResourceHandleImpl handle : resources.values()) {
            if (handle.state == ResourceHandle.ResourceState.ALLOCATED) {
                handle.state = ResourceHandle.ResourceState.RELEASED;
                releasedCount.incrementAndGet();
            }
        }
        resources.clear();
    }

    @Override
    public ResourceMetrics getMetrics() {
        // Each counter is read on its own, so under concurrent calls the four values need not come
        // from the same moment.
        return new ResourceMetrics(
                allocatedCount.get(),
                releasedCount.get(),
                orphanedCount.get(),
                totalAllocationTime.get()
        );
    }

    private static class ResourceHandleImpl implements ResourceHandle {
        private final String name;
        private final Object resource;
        private final long allocationTime;
        /**
         * Volatile because the manager changes it after the handle has been returned, and other
         * threads read it through getState.
         */
        private volatile ResourceState state;

        ResourceHandleImpl(String name, Object resource) {
            this.name = name;
            this.resource = resource;
            // nanoTime has no fixed origin, so this value is only compared with other nanoTime
            // readings, as in release and cleanup.
            this.allocationTime = System.nanoTime();
            this.state = ResourceState.ALLOCATED;
        }

        @Override public String getName() { return name; }
        @Override public Object getResource() { return resource; }
        @Override public long getAllocationTime() { return allocationTime; }
        @Override public ResourceState getState() { return state; }
    }
}
