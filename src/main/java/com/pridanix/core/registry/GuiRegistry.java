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
 * GuiRegistry - Stores optimistic transaction state for GUI inventories
 *
 * Hot path: GUI existence checks and state lookups must be O(1)
 * Memory budget: minimal per-GUI metadata
 */
public class GuiRegistry {

    /**
     * GuiRegistry entry - stores optimistic GUI state (immutable pointer, mutable state fields)
     */
    public static class RegistryEntry {
        /**
         * transactionId, worldKey, guiKey, originalState and guiState never change after
         * construction. optimisticState, expiry, rollback strategy, dirtyFlag and
         * confirmationState are replaced through setters. dirtyFlag is created false and is never
         * set by this registry.
         */
        private final UUID transactionId;
        private final Object worldKey;
        private final String guiKey;
        private final Object originalState;
        private Object optimisticState;
        private final Object guiState;
        private final long creationTick;
        private long expiryTick;
        private RollbackStrategy rollbackStrategy;
        private boolean dirtyFlag;
        private ConfirmationState confirmationState;

        public RegistryEntry(
            UUID transactionId,
            Object worldKey,
            String guiKey,
            Object originalState,
            Object optimisticState,
            Object guiState,
            long creationTick,
            long expiryTick,
            RollbackStrategy rollbackStrategy,
            boolean dirtyFlag,
            ConfirmationState confirmationState) {

            this.transactionId = transactionId;
            this.worldKey = worldKey;
            this.guiKey = guiKey;
            this.originalState = originalState;
            this.optimisticState = optimisticState;
            // guiState is kept apart from optimisticState, so update and rollback never change it.
            this.guiState = guiState;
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

        public String getGuiKey() {
            return guiKey;
        }

        public Object getOriginalState() {
            return originalState;
        }

        public Object getOptimisticState() {
            return optimisticState;
        }

        public Object getGuiState() {
            return guiState;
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

    public GuiRegistry() {
        this.storage = new ConcurrentHashMap<>();
        this.entryCount = new AtomicInteger(0);
        this.peakCount = new AtomicInteger(0);
        this.totalMemoryEstimate = new AtomicLong(0);
    }

    /**
     * Register an optimistic GUI state
     *
     * No locks on hot path - atomic increments are lock-free.
     */
    public void register(
        UUID transactionId,
        Object originalState,
        Object optimisticState,
        Object worldKey,
        String guiKey,
        Object guiState,
        long currentTick) {

        // Expiry is the creation tick plus 100, so tick 2000 gives 2100. No method here compares
        // ticks; only markExpired moves an entry to EXPIRED. GUI entries start OPTIMISTIC with
        // INSTANT rollback, unlike the ANIMATED default used for effects and entities.
        RegistryEntry entry = new RegistryEntry(
            transactionId,
            worldKey,
            guiKey,
            originalState,
            optimisticState,
            guiState,
            currentTick,
            currentTick + TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS,
            RollbackStrategy.INSTANT,
            false,
            ConfirmationState.OPTIMISTIC
        );

        // put replaces any entry already stored under this guiKey, so one GUI key holds only the
        // latest transaction's state; a replacement leaves the figures as they are.
        if (storage.put(guiKey, entry) != null) return;

        // Atomic increment - no lock
        int newCount = entryCount.incrementAndGet();
        // Atomic peak update - no lock, BEFORE memory update
        int currentPeak = peakCount.get();
        // The CAS loop exits as soon as the stored peak is at least newCount. Example: with peak 8
        // and concurrent counts 9 and 10, the peak ends at 10 regardless of which CAS lands first.
        while (newCount > currentPeak && !peakCount.compareAndSet(currentPeak, newCount)) {
            currentPeak = peakCount.get();
        }

        // Estimate memory
        totalMemoryEstimate.addAndGet(128); // Rough estimate per entry
    }

    /**
     * Look up GUI state for optimistic visual rendering
     *
     * Lock-free on hot path.
     */
    public RegistryEntry lookup(String guiKey) {
        return storage.get(guiKey);
    }

    /**
     * Check if a GUI has optimistic state
     *
     * Lock-free on hot path.
     */
    public boolean contains(String guiKey) {
        return storage.containsKey(guiKey);
    }

    /**
     * Update optimistic state for in-progress GUIs
     *
     * Lock-free on hot path.
     */
    public void update(String guiKey, Object newOptimisticState) {
        RegistryEntry entry = storage.get(guiKey);
        if (entry != null) {
            // A missing key is ignored and the confirmation state is left alone. An update after
            // rollback therefore replaces the restored original while the entry still reads
            // ROLLED_BACK.
            entry.setOptimisticState(newOptimisticState);
        }
    }

    /**
     * Remove a GUI from registry
     *
     * Lock-free on hot path.
     */
    public void remove(String guiKey) {
        // The counters move only when a mapping was really removed, so removing an unknown key
        // changes nothing.
        RegistryEntry entry = storage.remove(guiKey);
        if (entry != null) {
            entryCount.decrementAndGet();
            // This subtracts the 128 that register adds per GUI. Every removal path must use the
            // same figure. Example: four registers and one remove leave 384.
            totalMemoryEstimate.addAndGet(-128);
        }
    }

    /**
     * Rollback a GUI to its original state
     *
     * Lock-free on hot path.
     */
    public void rollback(String guiKey) {
        // optimisticState is set to the originalState object itself, not a copy. The entry stays
        // in the map, marked ROLLED_BACK, until a removal path takes it out.
        RegistryEntry entry = storage.get(guiKey);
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
        // Keys are collected first and removed in a second pass. A call removes at most
        // maxOperations entries, and a limit of zero or less removes nothing. OPTIMISTIC and
        // ORPHANED entries are never removed here.
        int operationsPerformed = 0;
        Map<String, RegistryEntry> keysToRemove = new HashMap<>();

        for (Map.Entry<String, RegistryEntry> mapEntry : storage.entrySet()) {
            // The quota is tested before each entry, so the scan ends once it is filled and later
            // removable entries wait for the next call.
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
            totalMemoryEstimate.addAndGet(-128);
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
        // may not agree. entryCount is an Integer and the per-state counts are Longs.
        stats.put("entryCount", entryCount.get());
        stats.put("peakCount", peakCount.get());
        stats.put("memoryEstimate", totalMemoryEstimate.get());

        long orphanedCount = 0;
        long expiredCount = 0;
        long confirmedCount = 0;
        long rolledBackCount = 0;
        long optimisticCount = 0;

        for (RegistryEntry entry : storage.values()) {
            // A null confirmation state makes this switch throw NullPointerException. register
            // always sets OPTIMISTIC, but the setter accepts null.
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
        // peakCount is not reset, so the reported peak survives clear.
        entryCount.set(0);
        totalMemoryEstimate.set(0);
    }

    /** Get registry entry by key */
    public RegistryEntry getEntry(String guiKey) {
        return storage.get(guiKey);
    }

    /** Get all entries for iteration */
    public Collection<RegistryEntry> entries() {
        // This is a read-only view over the live map, not a snapshot. The entries reached through
        // it can still be changed via their setters.
        return Collections.unmodifiableCollection(storage.values());
    }

    /** Mark entry as confirmed */
    public void confirm(String guiKey) {
        // Any earlier state is overwritten; no transition rule is enforced. A missing key is
        // ignored.
        RegistryEntry entry = storage.get(guiKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.CONFIRMED);
        }
    }

    /** Mark entry as expired */
    public void markExpired(String guiKey) {
        RegistryEntry entry = storage.get(guiKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.EXPIRED);
        }
    }

    /** Mark entry as orphaned */
    public void markOrphaned(String guiKey) {
        RegistryEntry entry = storage.get(guiKey);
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
            // This scans every entry instead of doing a keyed lookup. A null txId matches nothing
            // because UUID.equals(null) is false.
            if (mapEntry.getValue().getTransactionId().equals(txId)) {
                keysToRemove.put(mapEntry.getKey(), mapEntry.getValue());
                removed.add(mapEntry.getValue());
            }
        }

        // The removed entry objects are returned. An empty list means no GUI carried txId.
        for (Map.Entry<String, RegistryEntry> scanned : keysToRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-128);
        }

        return removed;
    }
}
