package com.pridanix.api.cache;

/**
 * Internal cache abstraction.
 */
public interface CacheService {

    /**
     * Store value in cache with TTL
     */
    <K, V> void put(K key, V value, long ttlMillis);

    /**
     * Get value from cache
     */
    <K, V> V get(K key);

    /**
     * Invalidate cache entry
     */
    void invalidate(Object key);

    /**
     * Evict expired entries
     */
    void evictExpired();

    /**
     * Clear entire cache
     */
    void clear();

    /**
     * Get cache statistics
     */
    CacheStatistics getStatistics();
}
