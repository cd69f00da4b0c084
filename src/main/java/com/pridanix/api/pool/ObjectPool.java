package com.pridanix.api.pool;

/**
 * API contract for an object pool.
 */
public interface ObjectPool<T> {
    T acquire();
    void release(T object);
    int available();
    
    // Diagnostics
    int getPeakUsage();
    /**
     * Counts how often the pool fell back to allocating a new object.
     */
    int getAllocationFallbackCount();
}
