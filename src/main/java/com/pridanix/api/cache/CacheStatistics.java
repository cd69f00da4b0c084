/*
 * Immutable snapshot of cache hit, miss, size and eviction counters.
 */
package com.pridanix.api.cache;

public record CacheStatistics(
        long hitCount,
        long missCount,
        int size,
        long evictionCount
) {}
