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
 * EffectRegistry - Stores optimistic transaction state for visual effects
 *
 * Hot path: effect existence checks and state lookups must be O(1)
 * Memory budget: minimal per-effect metadata
 */
public class EffectRegistry {

    /**
     * EffectRegistry entry - stores optimistic effect state (immutable pointer, mutable state fields)
     */
    public static class RegistryEntry {
        /**
         * transactionId, worldKey, effectKey, originalState and effectData are fixed at
         * construction. The other fields change in place through the setters. This registry always
         * creates entries with dirtyFlag false and never sets it afterwards.
         */
        private final UUID transactionId;
        private final Object worldKey;
        private final String effectKey;
        private final Object originalState;
        private Object optimisticState;
        private final Object effectData;
        private final long creationTick;
        private long expiryTick;
        private RollbackStrategy rollbackStrategy;
        private boolean dirtyFlag;
        private ConfirmationState confirmationState;

        public RegistryEntry(
            UUID transactionId,
            Object worldKey,
            String effectKey,
            Object originalState,
            Object optimisticState,
            Object effectData,
            long creationTick,
            long expiryTick,
            RollbackStrategy rollbackStrategy,
            boolean dirtyFlag,
            ConfirmationState confirmationState) {

            this.transactionId = transactionId;
            this.worldKey = worldKey;
            this.effectKey = effectKey;
            this.originalState = originalState;
            this.optimisticState = optimisticState;
            this.effectData = effectData;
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

        public String getEffectKey() {
            return effectKey;
        }

        public Object getOriginalState() {
            return originalState;
        }

        public Object getOptimisticState() {
            return optimisticState;
        }

        public Object getEffectData() {
            return effectData;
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
    private final ConcurrentHashMap<String, RegistryEntry> storage;

    // Statistics counters (atomic for thread safety)
    private final AtomicInteger entryCount;
    private final AtomicInteger peakCount;
    private final AtomicLong totalMemoryEstimate;

    public EffectRegistry() {
        this.storage = new ConcurrentHashMap<>();
        this.entryCount = new AtomicInteger(0);
        this.peakCount = new AtomicInteger(0);
        this.totalMemoryEstimate = new AtomicLong(0);
    }

    /**
     * Register an optimistic visual effect state
     *
     * No locks on hot path - atomic increments are lock-free.
     */
    public void register(
        UUID transactionId,
        Object originalState,
        Object optimisticState,
        Object worldKey,
        String effectKey,
        Object effectData,
        long currentTick) {

        // Expiry is the creation tick plus 100, so tick 1000 gives 1100. No method here compares
        // ticks: an entry becomes EXPIRED only through markExpired. New effects start OPTIMISTIC
        // with ANIMATED rollback.
        RegistryEntry entry = new RegistryEntry(
            transactionId,
            worldKey,
            effectKey,
            originalState,
            optimisticState,
            effectData,
            currentTick,
            currentTick + TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS,
            RollbackStrategy.ANIMATED,
            false,
            ConfirmationState.OPTIMISTIC
        );

        // put replaces any entry already stored under this effectKey, so one key holds only the
        // latest transaction's state; a replacement leaves the figures as they are.
        if (storage.put(effectKey, entry) != null) return;

        // Atomic increment - no lock
        int newCount = entryCount.incrementAndGet();
        // Atomic peak update - no lock, BEFORE memory update
        int currentPeak = peakCount.get();
        // The loop retries only while this thread's count is above the stored peak. If another
        // thread has already raised the peak to newCount or more, the loop stops. Example: with
        // peak 5, two registers yielding 6 and 7 leave the peak at 7 in either CAS order.
        while (newCount > currentPeak && !peakCount.compareAndSet(currentPeak, newCount)) {
            currentPeak = peakCount.get();
        }

        // Estimate memory
        totalMemoryEstimate.addAndGet(96); // Rough estimate per entry
    }

    /**
     * Look up effect state for optimistic visual rendering
     *
     * Lock-free on hot path.
     */
    public RegistryEntry lookup(String effectKey) {
        return storage.get(effectKey);
    }

    /**
     * Check if an effect has optimistic state
     *
     * Lock-free on hot path.
     */
    public boolean contains(String effectKey) {
        return storage.containsKey(effectKey);
    }

    /**
     * Update optimistic state for in-progress effects
     *
     * Lock-free on hot path.
     */
    public void update(String effectKey, Object newOptimisticState) {
        RegistryEntry entry = storage.get(effectKey);
        if (entry != null) {
            // A missing key is ignored. The confirmation state is untouched, so an update after
            // rollback replaces the restored original while the entry still reads ROLLED_BACK.
            entry.setOptimisticState(newOptimisticState);
        }
    }

    /**
     * Remove an effect from registry
     *
     * Lock-free on hot path.
     */
    public void remove(String effectKey) {
        // The counters change only when a mapping was actually removed, so removing an unknown key
        // leaves them untouched.
        RegistryEntry entry = storage.remove(effectKey);
        if (entry != null) {
            entryCount.decrementAndGet();
            // This subtracts the same 96 that register adds. Every removal path must use the
            // register figure, or the estimate drifts. Example: three registers and one remove
            // leave 192.
            totalMemoryEstimate.addAndGet(-96);
        }
    }

    /**
     * Rollback an effect to its original state
     *
     * Lock-free on hot path.
     */
    public void rollback(String effectKey) {
        // Rollback points optimisticState at the originalState object itself, not a copy. The
        // entry stays in the map until cleanup, remove or removeByTxId takes it out.
        RegistryEntry entry = storage.get(effectKey);
        if (entry != null) {
            // Replace optimistic with original
            entry.setOptimisticState(entry.getOriginalState());
            entry.setConfirmationState(ConfirmationState.ROLLED_BACK);
        }
    }

    /**
     * Cleanup confirmed, rolled-back or expired entries
     *
     * Lock-free on hot path.
     */
    public int cleanup(int maxOperations) {
        // Keys are gathered in one pass and removed in a second. A call removes at most
        // maxOperations entries, and zero or a negative limit removes nothing. OPTIMISTIC and
        // ORPHANED entries are never removed here.
        int operationsPerformed = 0;
        Map<String, RegistryEntry> keysToRemove = new HashMap<>();

        for (Map.Entry<String, RegistryEntry> mapEntry : storage.entrySet()) {
            // The quota is checked before each entry, so the scan stops once enough removable
            // entries are found. Later ones wait for the next call.
            if (operationsPerformed >= maxOperations) break;
            RegistryEntry entry = mapEntry.getValue();
            ConfirmationState state = entry.getConfirmationState();
            if (state == ConfirmationState.CONFIRMED ||
                state == ConfirmationState.ROLLED_BACK ||
                state == ConfirmationState.EXPIRED) {
                keysToRemove.put(mapEntry.getKey(), mapEntry.getValue());
                operationsPerformed++;
            }
        }

        for (Map.Entry<String, RegistryEntry> scanned : keysToRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-96);
        }

        return operationsPerformed;
    }

    /**
     * Get registry statistics
     *
     * Involves iteration over all entries
     */
    public Map<String, Number> statistics() {
        Map<String, Number> stats = new HashMap<>();
        // The counters and the per-state scan are read separately, so under concurrent writes they
        // need not describe one moment. entryCount is an Integer and the per-state counts are
        // Longs.
        stats.put("entryCount", entryCount.get());
        stats.put("peakCount", peakCount.get());
        stats.put("memoryEstimate", totalMemoryEstimate.get());

        long orphanedCount = 0;
        long expiredCount = 0;
        long confirmedCount = 0;
        long rolledBackCount = 0;
        long optimisticCount = 0;

        for (RegistryEntry entry : storage.values()) {
            // Switching on a null state throws NullPointerException. register always sets
            // OPTIMISTIC, but setConfirmationState accepts null.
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
        // peakCount is not reset, so the peak reported by statistics survives a clear.
        entryCount.set(0);
        totalMemoryEstimate.set(0);
    }

    /** Get registry entry by key */
    public RegistryEntry getEntry(String effectKey) {
        return storage.get(effectKey);
    }

    /** Get all entries for iteration */
    public Collection<RegistryEntry> entries() {
        // This is a read-only view over the live map, not a copy. Later changes show through it,
        // and the entries can still be modified with their setters.
        return Collections.unmodifiableCollection(storage.values());
    }

    /** Mark entry as confirmed */
    public void confirm(String effectKey) {
        // Any earlier state, including ROLLED_BACK or ORPHANED, is overwritten without a
        // transition check. A missing key is ignored.
        RegistryEntry entry = storage.get(effectKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.CONFIRMED);
        }
    }

    /** Mark entry as expired */
    public void markExpired(String effectKey) {
        RegistryEntry entry = storage.get(effectKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.EXPIRED);
        }
    }

    /** Mark entry as orphaned */
    public void markOrphaned(String effectKey) {
        RegistryEntry entry = storage.get(effectKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.ORPHANED);
        }
    }

    /**
     * Remove all entries for a given transaction
     *
     * Lock-free on hot path.
     */
    public List<RegistryEntry> removeByTxId(UUID txId) {
        List<RegistryEntry> removed = new ArrayList<>();
        Map<String, RegistryEntry> keysToRemove = new HashMap<>();

        for (Map.Entry<String, RegistryEntry> mapEntry : storage.entrySet()) {
            // This scans every entry rather than doing a keyed lookup. A null txId matches nothing
            // because UUID.equals(null) is false.
            if (mapEntry.getValue().getTransactionId().equals(txId)) {
                keysToRemove.put(mapEntry.getKey(), mapEntry.getValue());
                removed.add(mapEntry.getValue());
            }
        }

        // The removed entry objects are returned. An empty list means no entry carried txId.
        for (Map.Entry<String, RegistryEntry> scanned : keysToRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-96);
        }

        return removed;
    }
}
