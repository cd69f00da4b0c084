/*
 * Tracks one pending optimistic change per inventory slot index, holding the original and
 * predicted state, a transaction id, an expiry tick and a confirmation state. register creates an
 * entry in OPTIMISTIC state. confirm, rollback, markExpired and markOrphaned only change the state
 * of an entry that already exists. cleanup later drops CONFIRMED, ROLLED_BACK and EXPIRED entries
 * and leaves OPTIMISTIC and ORPHANED ones in place. Next to the concurrent map sit atomic counters
 * for live entries, the highest live count seen and a memory estimate of 128 per entry, which the
 * insert and removal paths adjust together.
 */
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
 * Registry for tracking optimistic inventory slot operations.
 */
public class InventoryRegistry {
    /**
     * Keyed by slot index only; the world key lives inside the entry and plays no part in lookups,
     * so the same slot index from two worlds maps to one entry.
     */
    private final ConcurrentHashMap<Integer, RegistryEntry> storage = new ConcurrentHashMap<>();
    private final AtomicInteger entryCount = new AtomicInteger(0);
    /**
     * Highest value entryCount has reached; only register raises it and nothing in this class
     * lowers it, clear included.
     */
    private final AtomicInteger peakCount = new AtomicInteger(0);
    /**
     * Sum of a fixed 128 per counted entry, so three live entries give 384.
     */
    private final AtomicLong totalMemoryEstimate = new AtomicLong(0);

    /**
     * Mutable record of one slot's pending change; the registry writes its optimisticState and
     * confirmationState fields directly rather than through the setters.
     */
    public static class RegistryEntry {
        private final UUID transactionId;
        private final Object worldKey;
        private final int slotIndex;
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
                int slotIndex,
                Object originalState,
                Object optimisticState,
                long creationTick,
                long expiryTick,
                RollbackStrategy rollbackStrategy,
                boolean dirtyFlag,
                ConfirmationState confirmationState
        ) {
            this.transactionId = transactionId;
            this.worldKey = worldKey;
            this.slotIndex = slotIndex;
            this.originalState = originalState;
            this.optimisticState = optimisticState;
            this.creationTick = creationTick;
            this.expiryTick = expiryTick;
            this.rollbackStrategy = rollbackStrategy;
            this.dirtyFlag = dirtyFlag;
            this.confirmationState = confirmationState;
        }

        public UUID getTransactionId() { return transactionId; }
        public Object getWorldKey() { return worldKey; }
        public int getSlotIndex() { return slotIndex; }
        public Object getOriginalState() { return originalState; }
        public Object getOptimisticState() { return optimisticState; }
        public long getCreationTick() { return creationTick; }
        public long getExpiryTick() { return expiryTick; }
        public RollbackStrategy getRollbackStrategy() { return rollbackStrategy; }
        public boolean isDirtyFlag() { return dirtyFlag; }
        public ConfirmationState getConfirmationState() { return confirmationState; }

        public void setOptimisticState(Object state) { this.optimisticState = state; }
        public void setExpiryTick(long tick) { this.expiryTick = tick; }
        public void setRollbackStrategy(RollbackStrategy strategy) { this.rollbackStrategy = strategy; }
        public void setDirtyFlag(boolean flag) { this.dirtyFlag = flag; }
        public void setConfirmationState(ConfirmationState state) { this.confirmationState = state; }
    }

    /**
     * Builds an OPTIMISTIC entry with INSTANT rollback, dirtyFlag false and expiry at tick plus
     * TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS; with tick 1000 and a timeout of 40 the expiry
     * would be 1040.
     */
    public void register(UUID txId, Object original, Object optimistic, Object worldKey, int slotIndex, long tick) {
        RegistryEntry entry = new RegistryEntry(
                txId,
                worldKey,
                slotIndex,
                original,
                optimistic,
                tick,
                tick + TimeoutManagerImpl.DEFAULT_TIMEOUT_TICKS,
                RollbackStrategy.INSTANT,
                false,
                ConfirmationState.OPTIMISTIC
        );

        // put replaces any entry for the slot whatever its transaction, so the earlier pending
        // change is dropped rather than merged.
        RegistryEntry previous = storage.put(slotIndex, entry);
        if (previous != null) {
            // Slot was already tracked: the entry is replaced, counters stay as they are
            return;
        }
        // Only a newly occupied slot reaches here, which keeps entryCount equal to keys added
        // minus keys removed.
        int current = entryCount.incrementAndGet();
        int peak;
        // Compare-and-set loop that raises peakCount to current unless another thread already
        // stored a value at least as high; with current 5 and peak 4 the first pass stores 5, the
        // next pass reads 5 and stops.
        do {
            peak = peakCount.get();
            if (current > peak) {
                peakCount.compareAndSet(peak, current);
            } else {
                break;
            }
        } while (true);
        totalMemoryEstimate.addAndGet(128);
    }

    public RegistryEntry lookup(int slotIndex) {
        return storage.get(slotIndex);
    }

    public boolean contains(int slotIndex) {
        return storage.containsKey(slotIndex);
    }

    /**
     * Replaces only the predicted state; confirmation state, expiry and dirty flag stay as they
     * were, and an unknown slot is ignored.
     */
    public void update(int slotIndex, Object newState) {
        RegistryEntry entry = storage.get(slotIndex);
        if (entry != null) {
            entry.optimisticState = newState;
        }
    }

    /**
     * Counters move only when a mapping was actually removed, so removing an absent slot leaves
     * them unchanged.
     */
    public void remove(int slotIndex) {
        RegistryEntry removed = storage.remove(slotIndex);
        if (removed != null) {
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-128);
        }
    }

    /**
     * Restores the predicted state to the original and marks the entry ROLLED_BACK; the entry
     * stays in the map until a later cleanup removes it.
     */
    public void rollback(int slotIndex) {
        RegistryEntry entry = storage.get(slotIndex);
        if (entry != null) {
            entry.optimisticState = entry.originalState;
            entry.confirmationState = ConfirmationState.ROLLED_BACK;
        }
    }

    /**
     * Removes at most maxOps finished entries per call; a zero or negative maxOps removes nothing
     * and returns 0.
     */
    public int cleanup(int maxOps) {
        int ops = 0;
        Map<Integer, RegistryEntry> toRemove = new HashMap<>();

        // Entries are collected first and removed in a second pass, so the scan never removes from
        // the map it iterates; the concurrent map's iteration order decides which entries fit
        // within the maxOps budget.
        for (Map.Entry<Integer, RegistryEntry> e : storage.entrySet()) {
            if (ops >= maxOps) break;
            ConfirmationState cs = e.getValue().confirmationState;
            if (cs == ConfirmationState.CONFIRMED ||
                    cs == ConfirmationState.ROLLED_BACK ||
                    cs == ConfirmationState.EXPIRED) {
                toRemove.put(e.getKey(), e.getValue());
                ops++;
            }
        }

        for (Map.Entry<Integer, RegistryEntry> scanned : toRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-128);
        }

        // Counts entries selected in the scan, which can exceed the number the second pass
        // actually removed.
        return ops;
    }

    /**
     * Counter values are read before the per-state scan, so under concurrent changes the state
     * counts can disagree with entryCount.
     */
    public Map<String, Number> statistics() {
        Map<String, Number> stats = new HashMap<>();
        stats.put("entryCount", entryCount.get());
        stats.put("peakCount", peakCount.get());
        stats.put("memoryEstimate", totalMemoryEstimate.get());

        long orphaned = 0, expired = 0, confirmed = 0, rolledBack = 0, optimistic = 0;

        for (RegistryEntry e : storage.values()) {
            switch (e.confirmationState) {
                case ORPHANED -> orphaned++;
                case EXPIRED -> expired++;
                case CONFIRMED -> confirmed++;
                case ROLLED_BACK -> rolledBack++;
                case OPTIMISTIC -> optimistic++;
                default -> {}
            }
        }

        stats.put("orphaned", orphaned);
        stats.put("expired", expired);
        stats.put("confirmed", confirmed);
        stats.put("rolledBack", rolledBack);
        stats.put("optimistic", optimistic);

        return stats;
    }

    public int size() {
        return storage.size();
    }

    /**
     * peakCount is left as is, so the peak survives a clear.
     */
    public void clear() {
        storage.clear();
        entryCount.set(0);
        totalMemoryEstimate.set(0);
    }

    /**
     * Same result as lookup.
     */
    public RegistryEntry getEntry(int slotIndex) {
        return storage.get(slotIndex);
    }

    /**
     * Read-only live view: later registrations and removals show through it, and the entries it
     * yields can still be changed through their setters.
     */
    public Collection<RegistryEntry> entries() {
        return Collections.unmodifiableCollection(storage.values());
    }

    public void confirm(int slotIndex) {
        RegistryEntry entry = storage.get(slotIndex);
        if (entry != null) {
            entry.confirmationState = ConfirmationState.CONFIRMED;
        }
    }

    public void markExpired(int slotIndex) {
        RegistryEntry entry = storage.get(slotIndex);
        if (entry != null) {
            entry.confirmationState = ConfirmationState.EXPIRED;
        }
    }

    public void markOrphaned(int slotIndex) {
        RegistryEntry entry = storage.get(slotIndex);
        if (entry != null) {
            entry.confirmationState = ConfirmationState.ORPHANED;
        }
    }

    /**
     * Removes every entry of the transaction, which may span several slots, and returns the
     * entries found in the scan; an unknown id gives an empty list.
     */
    public List<RegistryEntry> removeByTxId(UUID txId) {
        Map<Integer, RegistryEntry> toRemove = new HashMap<>();
        List<RegistryEntry> removed = new ArrayList<>();

        for (Map.Entry<Integer, RegistryEntry> e : storage.entrySet()) {
            if (e.getValue().transactionId.equals(txId)) {
                toRemove.put(e.getKey(), e.getValue());
                removed.add(e.getValue());
            }
        }

        for (Map.Entry<Integer, RegistryEntry> scanned : toRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-128);
        }

        // May include entries the conditional removal skipped because their slot was replaced in
        // between.
        return removed;
    }
}
