package com.pridanix.core.registry;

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
 * Stores diagnostic data and debug information.
 */
public class DebugRegistry {

    // Core data structure: ConcurrentHashMap for thread-safe storage
    private final ConcurrentHashMap<String, DiagnosticEntry> storage;

    // Statistics tracking
    private final AtomicInteger entryCount;
    /**
     * Highest entryCount ever reached; clear does not reset it.
     */
    private final AtomicInteger peakCount;
    /**
     * Counts 64 per live entry, not the real size of the diagnostic data.
     */
    private final AtomicLong totalMemoryEstimate;

    /**
     * Inner class representing a diagnostic entry with metadata and confirmation
     * state tracking.
     */
    public static class DiagnosticEntry {
        private final UUID transactionId;
        /**
         * Also used as the map key, so it identifies the entry uniquely.
         */
        private final String diagnosticKey; // Diagnostic identifier key
        private Object diagnosticData; // Diagnostic data
        private final long creationTick;
        private ConfirmationState confirmationState; // Confirmation state enum

        public DiagnosticEntry(
                UUID transactionId,
                String diagnosticKey,
                Object diagnosticData,
                long creationTick,
                ConfirmationState confirmationState) {
            this.transactionId = transactionId;
            this.diagnosticKey = diagnosticKey;
            this.diagnosticData = diagnosticData;
            this.creationTick = creationTick;
            this.confirmationState = confirmationState;
        }

        public UUID getTransactionId() {
            return transactionId;
        }

        public String getDiagnosticKey() {
            return diagnosticKey;
        }

        public Object getDiagnosticData() {
            return diagnosticData;
        }

        public long getCreationTick() {
            return creationTick;
        }

        public ConfirmationState getConfirmationState() {
            return confirmationState;
        }

        public void setDiagnosticData(Object diagnosticData) {
            this.diagnosticData = diagnosticData;
        }

        public void setConfirmationState(ConfirmationState confirmationState) {
            this.confirmationState = confirmationState;
        }
    }

    public DebugRegistry() {
        this.storage = new ConcurrentHashMap<>();
        this.entryCount = new AtomicInteger(0);
        this.peakCount = new AtomicInteger(0);
        this.totalMemoryEstimate = new AtomicLong(0);
    }

    /**
     * Register a diagnostic entry.
     *
     * @param txId           The transaction ID
     * @param diagnosticKey  The diagnostic identifier key
     * @param diagnosticData The diagnostic data
     * @param currentTick    The current server tick
     */
    public void register(
            UUID txId, String diagnosticKey, Object diagnosticData, long currentTick) {
        // New entries start OPTIMISTIC and, unlike block entries, carry no expiry tick.
        // Registering an existing key replaces the previous entry and leaves the figures as they
        // are.
        DiagnosticEntry entry =
                new DiagnosticEntry(
                        txId,
                        diagnosticKey,
                        diagnosticData,
                        currentTick,
                        ConfirmationState.OPTIMISTIC);

        // Insert into ConcurrentHashMap
        if (storage.put(diagnosticKey, entry) != null) return;

        // Update statistics
        int current = entryCount.incrementAndGet();
        // Compare-and-set loop keeps the peak monotonic. It retries when another thread raced
        // ahead and stops once the peak is at least current.
        int peak = peakCount.get();
        while (current > peak) {
            if (peakCount.compareAndSet(peak, current)) {
                break;
            }
            peak = peakCount.get();
        }

        // Estimate memory (rough estimation)
        totalMemoryEstimate.addAndGet(64); // Rough estimate per entry
    }

    /**
     * Lookup a diagnostic entry by diagnostic key.
     *
     * @param diagnosticKey The diagnostic key to lookup
     * @return The DiagnosticEntry or null if not found
     */
    public DiagnosticEntry lookup(String diagnosticKey) {
        // Returns null for an unknown key.
        return storage.get(diagnosticKey);
    }

    /**
     * Check if a diagnostic entry exists with the given key.
     *
     * @param diagnosticKey The diagnostic key to check
     * @return true if entry exists, false otherwise
     */
    public boolean contains(String diagnosticKey) {
        return storage.containsKey(diagnosticKey);
    }

    /**
     * Update a diagnostic entry's data.
     *
     * @param diagnosticKey The diagnostic key
     * @param newData       The new diagnostic data
     */
    public void update(String diagnosticKey, Object newData) {
        DiagnosticEntry entry = storage.get(diagnosticKey);
        // An unknown key is silently ignored.
        if (entry != null) {
            entry.setDiagnosticData(newData);
        }
    }

    /**
     * Remove a diagnostic entry by key.
     *
     * @param diagnosticKey The diagnostic key to remove
     */
    public void remove(String diagnosticKey) {
        DiagnosticEntry removed = storage.remove(diagnosticKey);
        // Counters change only when an entry was actually removed.
        if (removed != null) {
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-64);
        }
    }

    /**
     * Perform rollback for a diagnostic entry.
     *
     * @param diagnosticKey The diagnostic key
     */
    public void rollback(String diagnosticKey) {
        DiagnosticEntry entry = storage.get(diagnosticKey);
        if (entry != null) {
            // Only the state changes; the diagnostic data is kept, and the entry stays until
            // cleanup.
            entry.setConfirmationState(ConfirmationState.ROLLED_BACK);
        }
    }

    /**
     * Cleanup confirmed, rolled-back and expired entries.
     *
     * @param budget The cleanup budget (number of operations to perform)
     * @return Number of entries cleaned
     */
    public int cleanup(int budget) {
        int cleaned = 0;

        // Keys are collected first and removed afterwards, so the map is not changed while being
        // iterated.
        Map<String, DiagnosticEntry> toRemove = new HashMap<>();
        for (Map.Entry<String, DiagnosticEntry> entry : storage.entrySet()) {
            // The budget caps entries removed, not entries scanned. A budget of 0 or less removes
            // nothing. With budget 3 and ten confirmed entries, three go now and seven wait for a
            // later call.
            if (cleaned >= budget) break;

            DiagnosticEntry de = entry.getValue();

            // Optimistic and orphaned entries are kept
            if (de.getConfirmationState() == ConfirmationState.CONFIRMED
                    || de.getConfirmationState() == ConfirmationState.ROLLED_BACK
                    || de.getConfirmationState() == ConfirmationState.EXPIRED) {
                toRemove.put(entry.getKey(), entry.getValue());
                cleaned++;
            }
        }

        // Remove entries
        for (Map.Entry<String, DiagnosticEntry> scanned : toRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-64);
        }

        return cleaned;
    }

    /**
     * Get registry statistics.
     *
     * @return Map with statistics keys
     */
    public Map<String, Number> statistics() {
        Map<String, Number> stats = new HashMap<>();
        stats.put("entryCount", entryCount.get());
        stats.put("peakCount", peakCount.get());
        stats.put("memoryEstimate", totalMemoryEstimate.get());

        // Calculate confirmation state breakdowns
        long orphaned = 0;
        long expired = 0;
        long confirmed = 0;
        long rolledBack = 0;
        long optimistic = 0;

        for (DiagnosticEntry entry : storage.values()) {
            // Each entry lands in exactly one bucket by its current state.
            switch (entry.getConfirmationState()) {
                case ORPHANED:
                    orphaned++;
                    break;
                case EXPIRED:
                    expired++;
                    break;
                case CONFIRMED:
                    confirmed++;
                    break;
                case ROLLED_BACK:
                    rolledBack++;
                    break;
                case OPTIMISTIC:
                    optimistic++;
                    break;
            }
        }

        stats.put("orphaned", orphaned);
        stats.put("expired", expired);
        stats.put("confirmed", confirmed);
        stats.put("rolledBack", rolledBack);
        stats.put("optimistic", optimistic);

        return stats;
    }

    /**
     * Get the number of entries in the registry.
     *
     * @return The entry count
     */
    public int size() {
        // Reads the map directly; entryCount in statistics is the separately kept counter.
        return storage.size();
    }

    /**
     * Clear all entries from the registry.
     */
    public void clear() {
        storage.clear();
        // peakCount is left, so the historical peak survives a clear.
        entryCount.set(0);
        totalMemoryEstimate.set(0);
    }

    // --- Additional utility methods ---

    /**
     * Get a DiagnosticEntry by diagnostic key (convenience method).
     *
     * @param diagnosticKey The diagnostic key
     * @return The DiagnosticEntry or null
     */
    public DiagnosticEntry getEntry(String diagnosticKey) {
        return storage.get(diagnosticKey);
    }

    /**
     * Get all entries as a collection.
     *
     * @return Collection of all DiagnosticEntries
     */
    public Collection<DiagnosticEntry> entries() {
        // A read-only live view that reflects later changes; the entries inside remain mutable.
        return Collections.unmodifiableCollection(storage.values());
    }

    /**
     * Mark an entry as confirmed.
     *
     * @param diagnosticKey The diagnostic key
     */
    public void confirm(String diagnosticKey) {
        DiagnosticEntry entry = storage.get(diagnosticKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.CONFIRMED);
        }
    }

    /**
     * Mark an entry as expired.
     *
     * @param diagnosticKey The diagnostic key
     */
    public void markExpired(String diagnosticKey) {
        DiagnosticEntry entry = storage.get(diagnosticKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.EXPIRED);
        }
    }

    /**
     * Mark an entry as orphaned.
     *
     * @param diagnosticKey The diagnostic key
     */
    public void markOrphaned(String diagnosticKey) {
        DiagnosticEntry entry = storage.get(diagnosticKey);
        if (entry != null) {
            entry.setConfirmationState(ConfirmationState.ORPHANED);
        }
    }

    /**
     * Remove entries by transaction ID.
     *
     * @param txId The transaction ID
     * @return List of removed entries
     */
    public List<DiagnosticEntry> removeByTxId(UUID txId) {
        Map<String, DiagnosticEntry> toRemove = new HashMap<>();
        List<DiagnosticEntry> removed = new ArrayList<>();

        for (Map.Entry<String, DiagnosticEntry> entry : storage.entrySet()) {
            // Every entry must carry a non-null transaction id for this scan; a null txId matches
            // nothing.
            if (entry.getValue().getTransactionId().equals(txId)) {
                toRemove.put(entry.getKey(), entry.getValue());
                removed.add(entry.getValue());
            }
        }

        for (Map.Entry<String, DiagnosticEntry> scanned : toRemove.entrySet()) {
            // Only while the key still holds the scanned entry; one replaced or removed since is
            // left alone and not counted.
            if (!storage.remove(scanned.getKey(), scanned.getValue())) continue;
            entryCount.decrementAndGet();
            totalMemoryEstimate.addAndGet(-64);
        }

        return removed;
    }

    /**
     * Get all diagnostic data as a map.
     *
     * @return Map of diagnostic key to data
     */
    public Map<String, Object> getAllData() {
        // A point-in-time copy: later changes to the registry do not show in it, and null data is
        // kept as a null value.
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, DiagnosticEntry> entry : storage.entrySet()) {
            data.put(entry.getKey(), entry.getValue().getDiagnosticData());
        }
        return data;
    }
}
