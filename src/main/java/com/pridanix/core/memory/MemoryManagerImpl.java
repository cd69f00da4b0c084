/*
 * Tracks estimated memory per object, plus counts of active transactions and snapshots, through
 * atomic counters and a concurrent map. trackObject adds an object and its byte estimate, and
 * releaseObject removes it again; onCommit and onRollback release the object and decrement the
 * transaction count. checkLeaks marks any unreleased object older than thirty seconds as leaked
 * and drops it from tracking. getMemoryMetrics copies all six counters into a fresh map on each
 * call.
 */
package com.pridanix.core.memory;

import com.pridanix.api.memory.MemoryManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MemoryManagerImpl implements MemoryManager {

    private final ConcurrentHashMap<UUID, ManagedObject> managedObjects = new ConcurrentHashMap<>();
    private final AtomicInteger activeTransactions = new AtomicInteger();
    private final AtomicInteger snapshotCount = new AtomicInteger();
    private final AtomicLong estimatedMemory = new AtomicLong();
    private final AtomicLong leakCheckCount = new AtomicLong();
    private final AtomicLong leakedCount = new AtomicLong();

    @Override
    public int getActiveTransactionCount() {
        return activeTransactions.get();
    }

    @Override
    public int getSnapshotCount() {
        return snapshotCount.get();
    }

    @Override
    public long getEstimatedMemoryUsage() {
        return estimatedMemory.get();
    }

    @Override
    public void checkLeaks() {
        leakCheckCount.incrementAndGet();
        long now = System.nanoTime();
        // Worked case: an object tracked at nanoTime 0 and checked at 31,000,000,000 satisfies 0 <
        // 1,000,000,000, so it is flagged if still unreleased.
        long thresholdNanos = 30_000_000_000L; // 30 seconds

        for (Map.Entry<UUID, ManagedObject> entry : managedObjects.entrySet()) {
            ManagedObject mo = entry.getValue();
            if (mo.createdAt < now - thresholdNanos && !mo.released) {
                mo.leaked = true;
                leakedCount.incrementAndGet();
                // ConcurrentHashMap's weakly consistent iterator allows removal during iteration,
                // and because the object leaves the map it cannot be counted again in leakedCount
                // on a later check.
                managedObjects.remove(entry.getKey());
            }
        }
    }

    @Override
    public Map<String, Number> getMemoryMetrics() {
        Map<String, Number> metrics = new HashMap<>();
        metrics.put("active_transactions", activeTransactions.get());
        metrics.put("snapshot_count", snapshotCount.get());
        metrics.put("estimated_memory_bytes", estimatedMemory.get());
        metrics.put("managed_objects", managedObjects.size());
        metrics.put("leak_check_count", leakCheckCount.get());
        metrics.put("leaked_count", leakedCount.get());
        return metrics;
    }

    public void trackObject(UUID id, String type, long estimatedBytes) {
        managedObjects.put(id, new ManagedObject(type, estimatedBytes, System.nanoTime()));
        estimatedMemory.addAndGet(estimatedBytes);
    }

    public void releaseObject(UUID id) {
        // Removing first means a second release of the same id finds nothing, so its bytes are
        // never subtracted twice.
        ManagedObject mo = managedObjects.remove(id);
        if (mo != null) {
            mo.released = true;
            estimatedMemory.addAndGet(-mo.estimatedSize);
        }
    }

    public void incrementTransactionCount() {
        activeTransactions.incrementAndGet();
    }

    public void decrementTransactionCount() {
        // Floors at zero: decrementing 0 leaves 0 rather than going to -1.
        activeTransactions.updateAndGet(v -> Math.max(0, v - 1));
    }

    public void incrementSnapshotCount() {
        snapshotCount.incrementAndGet();
    }

    public void decrementSnapshotCount() {
        snapshotCount.updateAndGet(v -> Math.max(0, v - 1));
    }

    public void onCommit(UUID id) {
        releaseObject(id);
        decrementTransactionCount();
    }

    public void onRollback(UUID id) {
        releaseObject(id);
        decrementTransactionCount();
    }

    /**
     * Resets the live counts but leaves leak_check_count and leaked_count, which keep accumulating
     * across disconnects.
     */
    public void onDisconnect() {
        managedObjects.clear();
        activeTransactions.set(0);
        snapshotCount.set(0);
        estimatedMemory.set(0);
    }

    public void onShutdown() {
        onDisconnect();
    }

    public void onReload() {
        checkLeaks();
    }

    private static class ManagedObject {
        final String type;
        final long estimatedSize;
        final long createdAt;
        volatile boolean released;
        volatile boolean leaked;

        ManagedObject(String type, long estimatedSize, long createdAt) {
            this.type = type;
            this.estimatedSize = estimatedSize;
            this.createdAt = createdAt;
        }
    }
}
