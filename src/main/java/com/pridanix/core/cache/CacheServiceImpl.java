/*
 * Holds values in memory under each key's toString form, each with an absolute System.nanoTime
 * deadline, and counts hits, misses and evictions for getStatistics. put makes room first when the
 * map already holds maxSize entries and the key is new, by dropping the entry whose deadline comes
 * soonest. get removes an entry it finds expired and reports a miss, and evictExpired sweeps every
 * expired entry at once. No thread runs the sweep here, so expired entries stay until get or
 * evictExpired meets them.
 */
package com.pridanix.core.cache;

import com.pridanix.api.cache.CacheService;
import com.pridanix.api.cache.CacheStatistics;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-memory cache service with TTL expiry.
 */
public class CacheServiceImpl implements CacheService {

    /**
     * Keys are strings from key.toString(), so two different keys with equal text share one entry.
     */
    private final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private final int maxSize;
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong missCount = new AtomicLong();
    private final AtomicLong evictionCount = new AtomicLong();

    /**
     * expiryNanos is a deadline on the System.nanoTime clock, not a duration; Long.MAX_VALUE marks
     * an entry with no TTL.
     */
    private record CacheEntry(Object value, long expiryNanos) {}

    public CacheServiceImpl() {
        this(10_000);
    }

    public CacheServiceImpl(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public <K, V> void put(K key, V value, long ttlMs) {
        String cacheKey = key.toString();
        // For ttlMs 1500 the deadline is now plus 1_500_000_000 ns; a ttlMs of 0 or below gives
        // Long.MAX_VALUE, which no nanoTime reading can exceed, so the entry never expires.
        long expiryNanos = ttlMs > 0 ? System.nanoTime() + (ttlMs * 1_000_000L) : Long.MAX_VALUE;
        // Evict outside compute: the remapping function must not modify other mappings
        if (cache.size() >= maxSize && !cache.containsKey(cacheKey)) {
            evictOne();
        }
        cache.put(cacheKey, new CacheEntry(value, expiryNanos));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> V get(K key) {
        String cacheKey = key.toString();
        CacheEntry entry = cache.get(cacheKey);
        if (entry == null) {
            missCount.incrementAndGet();
            return null;
        }
        if (System.nanoTime() > entry.expiryNanos()) {
            // Only this expired entry; a fresh value put meanwhile stays.
            cache.remove(cacheKey, entry);
            missCount.incrementAndGet();
            return null;
        }
        hitCount.incrementAndGet();
        return (V) entry.value();
    }

    @Override
    public void invalidate(Object key) {
        cache.remove(key.toString());
    }

    @Override
    public void evictExpired() {
        long now = System.nanoTime();
        Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheEntry> entry = iterator.next();
            if (now > entry.getValue().expiryNanos()) {
                iterator.remove();
                evictionCount.incrementAndGet();
            }
        }
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public CacheStatistics getStatistics() {
        // Each counter and the size are read separately, so the figures need not come from one
        // instant.
        return new CacheStatistics(hitCount.get(), missCount.get(),
                cache.size(), evictionCount.get());
    }

    private void evictOne() {
        // Evict the entry that expires soonest
        long oldest = Long.MAX_VALUE;
        String oldestKey = null;
        // Entries without a TTL hold Long.MAX_VALUE and are chosen only when no entry has a TTL;
        // then the first one met is removed.
        for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
            CacheEntry ce = entry.getValue();
            if (oldestKey == null || ce.expiryNanos() < oldest) {
                oldest = ce.expiryNanos();
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) {
            cache.remove(oldestKey);
            evictionCount.incrementAndGet();
        }
    }
}
