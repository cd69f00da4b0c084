package com.pridanix.core.registry;

import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.core.transaction.TimeoutManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * EntityRegistry - Stores the OPTIMISTIC state of entities
 *
 * Hot path: entity existence checks and state lookups must be O(1)
 * Memory budget: minimal per-entity metadata
 */
public class EntityRegistry {

    /**
     * EntityRegistry entry - stores optimistic entity state (immutable original, mutable optimistic)
     */
    public static class RegistryEntry {
        /**
         * The identity fields and originalState are final. optimisticState, expiry, rollback
         * strategy, dirtyFlag and confirmationState change in place. dirtyFlag is always false
         * when created and is never set by this registry.
         */
        private final UUID transactionId;
        private final Object worldKey;
        private final UUID entityId;
        private final Object originalState;
        private Object optimisticState;
        private final long creationTick;
        private long expiryTick;
        private RollbackStrategy rollbackStrategy;
        private boolean dirtyFlag;
        private ConfirmationState confirmationState;

        public RegistryEntry(
            UUID transactionId,
            Object worldKey,
            UUID entityId,
            Object originalState,
            Object optimisticState,
            long creationTick,
            long expiryTick,
            RollbackStrategy rollbackStrategy,
            boolean dirtyFlag,
            ConfirmationState confirmationState) {

            this.transactionId = transactionId;
            this.worldKey = worldKey;
            this.entityId = entityId;
            this.originalState = originalState;
            this.optimisticState = optimisticState;
            this.creationTick = creationTick;
            this.expiryTick = expiryTick;
            this.rollbackStrategy = rollbackStrategy;
            this.dirtyFlag = dirtyFlag;
            this.confirmationState = confirmationState;
        }

        public UUID getTransactionId() {
            return transactionId;
        }

        public Object getWorldKey() {
            return worldKey;
        }

        public UUID getEntityId() {
            return entityId;
        }

        public Object getOriginalState() {
            return originalState;
        }

        public Object getOptimisticState() {
            return optimisticState;
        }

        public long getCreationTick() {
            return creationTick;
        }

        public long getExpiryTick() {
            return expiryTick;
        }

        public RollbackStrategy getRollbackStrategy() {
            return rollbackStrategy;
        }

        public boolean isDirtyFlag() {
            return dirtyFlag;
        }

        public ConfirmationState getConfirmationState() {
            return confirmationState;
        }

        public void setOptimisticState(Object optimisticState) {
            this.optimisticState = optimisticState;
        }

        public void setExpiryTick(long expiryTick) {
            this.expiryTick = expiryTick;
        }

        public void setRollbackStrategy(RollbackStrategy rollbackStrategy) {
            this.rollbackStrategy = rollbackStrategy;
        }

        public void setDirtyFlag(boolean dirtyFlag) {
            this.dirtyFlag = dirtyFlag;
        }

        public void setConfirmationState(ConfirmationState confirmationState) {
            this.confirmationState = confirmationState;
        }
    }

    // Thread-safe storage - must be lock-free for hot path operations.
    // Never call synchronized(), wait(), notify(), or lock() from hot-path methods.
    private final ConcurrentHashMap<UUID, RegistryEntry> storage;
    private final AtomicInteger entryCount;
    private final AtomicInteger peakCount;
    private final AtomicLong totalMemoryEstimate;

    public EntityRegistry() {
        this.storage = new ConcurrentHashMap<>();
        this.entryCount = new AtomicInteger(0);
        this.peakCount = new AtomicInteger(0);
        this.totalMemoryEstimate = new AtomicLong(0);
    }

    /**
     * Register an entity in the registry with its optimistic state
     */
    public void register(
        UUID transactionId,
        Object originalWorldState,
        Object optimisticWorldState,
        Object worldKey,
        UUID entityId,
        long currentTick) {

        // Expiry is the creation tick plus 100, so tick 500 gives 600. Only markExpired moves an
        // entry to EXPIRED. Entities start OPTIMISTIC with ANIMATED rollback.
        RegistryEntry entry = new RegistryEntry(
            transactionId,
            worldKey,
            entityId,
            originalWorldState,  // original state of the entity at registration time
            optimisticWorldState,  // optimistic state
            currentTick,
            currentTick + TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS,
            RollbackStrategy.ANIMATED,
            false,
            ConfirmationState.OPTIMISTIC
        );

        // Entries are keyed by entityId, so each entity holds a single entry. Registering it
        // again, even under another transaction, replaces the earlier one, and the figures stay as
        // they are.
        if (storage.put(entityId, entry) != null) return;

        int newCount = entryCount.incrementAndGet();
        int currentPeak = peakCount.get();
        // The peak only rises. The CAS retries while this count still exceeds the stored peak and
        // stops once another thread has recorded an equal or higher value.
        while (newCount > currentPeak && !peakCount.compareAndSet(currentPeak, newCount)) {
            currentPeak = peakCount.get();
        }
        totalMemoryEstimate.addAndGet(192);
    }

    /** Look up an entity in the registry */
    public RegistryEntry lookup(UUID entityId) {
        return storage.get(entityId);
    }

    /** Check if an entity is registered */
    public boolean contains(UUID entityId) {
        return storage.containsKey(entityId);
    }

    /**
     * Update the optimistic state of an entity
     */
    public void update(UUID entityId, Object newOptimisticState) {
        RegistryEntry entry = storage.get(entityId);
        if (entry != null) {
            // An absent entity is ignored. The confirmation state stays as it was, so an update
            // after rollback overwrites the restored original under ROLLED_BACK.
            entry.setOptimisticState(newOptimisticState);
        }
    }

    /** Remove an entity from the registry */
    public void remove(UUID entityId) {
        RegistryEntry entry = storage.remove(entityId);
        if (entry != null) {
            entryCount.decrementAndGet();
            // This subtracts the 192 that register adds for entities. cleanup and removeByTxId use
            // the same figure. Example: two entities registered and one removed leave 192.
            totalMemoryEstimate.addAndGet(-192);
        }
    }

    /**
     * Rollback an entity to its original state
     */
    public void rollback(UUID entityId) {
        RegistryEntry entry = storage.get(entityId);
        if (entry != null) {
            // optimisticState now refers to the originalState object itself. The entry remains
            // until a removal path takes it out.
            entry.setOptimisticState(entry.getOriginalState());
            entry.setConfirmationState(ConfirmationState.ROLLED_BACK);
        }
    }

    /**
     * Cleanup expired, rolled-back or confirmed entries
     */
    public int cleanup(int maxOperations) {
        // At most maxOperations entries are removed per call, and a limit of zero or less removes
        // nothing. OPTIMISTIC and ORPHANED entries always stay.
        int ops = 0;
        Map<UUID, RegistryEntry> toRemove = new HashMap<>();

        for (Map.Entry<UUID, RegistryEntry> mapEntry : storage.entrySet()) {
            if (ops >= maxOperations) break;
            RegistryEntry entry = mapEntry.getValue();
            ConfirmationState state = entry.getConfirmationState();
            if (state == ConfirmationState.CONFIRMED ||
                state == ConfirmationState.ROLLED_BACK ||
                state == ConfirmationState.EXPIRED) {
                toRemove.put(mapEntry.getKey(), mapEntry.getValue());
                ops++;
            }
        }

        for (Map.Entry<UUID, RegistryEntry> scanned : toRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-192);
        }

        return ops;
    }

    /** Get registry statistics */
    public Map<String, Number> statistics() {
        Map<String, Number> stats = new HashMap<>();
        // These counters are read apart from the scan below, so they may not match it exactly
        // under concurrent writes.
        stats.put("entryCount", entryCount.get());
        stats.put("peakCount", peakCount.get());
        stats.put("memoryEstimate", totalMemoryEstimate.get());

        long orphanedCount = 0;
        long expiredCount = 0;
        long confirmedCount = 0;
        long rolledBackCount = 0;
        long optimisticCount = 0;

        for (RegistryEntry entry : storage.values()) {
            // Every entry needs a non-null state, because switching on null throws
            // NullPointerException.
            switch (entry.getConfirmationState()) {
                case ORPHANED: orphanedCount++; break;
                case EXPIRED: expiredCount++; break;
                case CONFIRMED: confirmedCount++; break;
                case ROLLED_BACK: rolledBackCount++; break;
                case OPTIMISTIC: optimisticCount++; break;
            }
        }

        stats.put("orphaned", orphanedCount);
        stats.put("expired", expiredCount);
        stats.put("confirmed", confirmedCount);
        stats.put("rolledBack", rolledBackCount);
        stats.put("optimistic", optimisticCount);

        return stats;
    }

    /** Get current registry size */
    public int size() {
        return storage.size();
    }

    /** Clear all entries */
    public void clear() {
        storage.clear();
        // peakCount keeps its value across clear.
        entryCount.set(0);
        totalMemoryEstimate.set(0);
    }

    /** Get registry entry by entity ID */
    public RegistryEntry getEntry(UUID entityId) {
        return storage.get(entityId);
    }

    /** Get all entries for iteration */
    public Collection<RegistryEntry> entries() {
        // This view is backed by the live map and reflects later registers and removals. The
        // entries themselves remain mutable.
        return Collections.unmodifiableCollection(storage.values());
    }

    /** Mark entry as confirmed */
    public void confirm(UUID entityId) {
        // No transition is checked: any prior state becomes CONFIRMED. A missing entity is
        // ignored.
        RegistryEntry entry = storage.get(entityId);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.CONFIRMED);
        }
    }

    /** Mark entry as expired */
    public void markExpired(UUID entityId) {
        RegistryEntry entry = storage.get(entityId);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.EXPIRED);
        }
    }

    /** Mark entry as orphaned */
    public void markOrphaned(UUID entityId) {
        RegistryEntry entry = storage.get(entityId);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.ORPHANED);
        }
    }

    /**
     * Remove all entries for a given transaction
     */
    public List<RegistryEntry> removeByTxId(UUID txId) {
        List<RegistryEntry> removed = new ArrayList<>();
        Map<UUID, RegistryEntry> keysToRemove = new HashMap<>();

        for (Map.Entry<UUID, RegistryEntry> mapEntry : storage.entrySet()) {
            // This is a full scan of the map. A null txId never matches, since UUID.equals(null)
            // returns false.
            if (mapEntry.getValue().getTransactionId().equals(txId)) {
                keysToRemove.put(mapEntry.getKey(), mapEntry.getValue());
                removed.add(mapEntry.getValue());
            }
        }

        for (Map.Entry<UUID, RegistryEntry> scanned : keysToRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-192);
        }

        return removed;
    }
}
