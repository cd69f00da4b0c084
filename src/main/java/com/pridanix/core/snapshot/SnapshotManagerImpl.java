/*
 * Keeps snapshots keyed by transaction id in three maps (records, contexts, lifecycle states) and
 * mirrors each record into a SnapshotStorage that groups records by chunk. Creation refuses once
 * 10,000 records are active and returns null. Release, destroy and chunk removal drop the record
 * and context but keep a lifecycle entry, so getLifecycle can still report RELEASED or DESTROYED;
 * only clear removes those entries. Errors go to a DiagnosticsService looked up through Bootstrap
 * on each error, and logging is skipped when that service is missing.
 */
package com.pridanix.core.snapshot;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.snapshot.SnapshotLifecycle;
import com.pridanix.api.snapshot.SnapshotRecord;
import com.pridanix.core.Bootstrap;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snapshot Manager implementation.
 *
 * <p>Manages snapshot lifecycle with creation, retrieval, restoration,
 * integrity verification, and cleanup. State is kept in
 * ConcurrentHashMap-backed storage.
 *
 * <p>Logs snapshot errors to the DiagnosticsService when it is available.
 */
public class SnapshotManagerImpl implements SnapshotManager {

    /**
     * Supplies the chunk grouping that getByChunk and removeByChunk rely on.
     */
    private final SnapshotStorage storage;
    /**
     * The transaction id doubles as the snapshot id. A second create with the same id replaces the
     * entry here, while storage appends another record, and SnapshotStorage.remove later drops
     * every record with that id.
     */
    private final ConcurrentHashMap<UUID, SnapshotRecord> snapshots = new ConcurrentHashMap<>();
    /**
     * Filled only when a non-null context is given.
     */
    private final ConcurrentHashMap<UUID, Object> contexts = new ConcurrentHashMap<>();
    /**
     * Entries outlive their records, so the map keeps growing with every released id until clear
     * is called.
     */
    private final ConcurrentHashMap<UUID, SnapshotLifecycle> lifecycle = new ConcurrentHashMap<>();
    private static final int MAX_SNAPSHOTS = 10_000;

    public SnapshotManagerImpl() {
        this.storage = new SnapshotStorage();
    }

    public SnapshotManagerImpl(SnapshotStorage storage) {
        this.storage = storage;
    }

    @Override
    public UUID createSnapshot(UUID transactionId, Object previousState, Object context) {
        // At the cap nothing is stored and null is returned, so callers must handle a null id.
        if (snapshots.size() >= MAX_SNAPSHOTS) {
            DiagnosticsService diag = getDiagnostics();
            if (diag != null) {
                diag.log("snapshot", "ERROR", "Max snapshots reached, cannot create for " + transactionId);
            }
            return null;
        }
        // Create a record using factory
        SnapshotRecord record = SnapshotFactory.createSnapshot(transactionId, previousState, context, SnapshotRecord.SnapshotType.BLOCK);
        // This overload always tags the record as BLOCK.
        snapshots.put(transactionId, record);
        storage.store(record);
        lifecycle.put(transactionId, SnapshotLifecycle.STORED);
        if (context != null) {
            contexts.put(transactionId, context);
        }
        return transactionId;
    }

    /**
     * Create a snapshot with a specific SnapshotType.
     * Use this when you know the type at creation time.
     */
    public UUID createSnapshot(UUID transactionId, Object previousState, Object context,
                               SnapshotRecord.SnapshotType type, Object chunkPos) {
        if (snapshots.size() >= MAX_SNAPSHOTS) {
            DiagnosticsService diag = getDiagnostics();
            if (diag != null) {
                diag.log("snapshot", "ERROR", "Max snapshots reached");
            }
            return null;
        }
        // The chunkPos given here is what storage groups by, using its toString, or "default" when
        // null.
        SnapshotRecord record = new SnapshotRecord(transactionId, previousState, context, System.nanoTime(), type, chunkPos);
        snapshots.put(transactionId, record);
        storage.store(record);
        // CREATED is replaced by STORED a few steps later, so concurrent readers can briefly see
        // CREATED.
        lifecycle.put(transactionId, SnapshotLifecycle.CREATED);
        if (context != null) {
            contexts.put(transactionId, context);
        }
        lifecycle.put(transactionId, SnapshotLifecycle.STORED);
        return transactionId;
    }

    @Override
    public Object getSnapshot(UUID id) {
        SnapshotRecord record = snapshots.get(id);
        // null means either no record or a record whose state is null; verifyIntegrity tells these
        // apart.
        return record != null ? record.state() : null;
    }

    @Override
    public Object getContext(UUID id) {
        SnapshotRecord record = snapshots.get(id);
        // The record's context wins, and the contexts map is consulted only when the record is
        // absent or its context is null.
        if (record != null && record.context() != null) {
            return record.context();
        }
        return contexts.get(id);
    }

    @Override
    public void releaseSnapshot(UUID id) {
        // Any id gets a RELEASED entry, even one that was never created.
        snapshots.remove(id);
        contexts.remove(id);
        storage.remove(id);
        lifecycle.put(id, SnapshotLifecycle.RELEASED);
    }

    @Override
    public void releaseAll(UUID transactionId) {
        // The ConcurrentHashMap iterator allows removal during the loop. Creation always keys a
        // record by its own transaction id, so at most one entry matches.
        for (Map.Entry<UUID, SnapshotRecord> entry : snapshots.entrySet()) {
            if (entry.getValue().transactionId().equals(transactionId)) {
                snapshots.remove(entry.getKey());
                contexts.remove(entry.getKey());
                storage.remove(entry.getKey());
                lifecycle.put(entry.getKey(), SnapshotLifecycle.RELEASED);
            }
        }
    }

    @Override
    public int getActiveCount() {
        // The same count that the 10,000 cap is compared against.
        return snapshots.size();
    }

    /**
     * Get the lifecycle state of a snapshot.
     */
    public SnapshotLifecycle getLifecycle(UUID id) {
        // Ids never seen and ids that were destroyed both report DESTROYED.
        return lifecycle.getOrDefault(id, SnapshotLifecycle.DESTROYED);
    }

    /**
     * Verify the integrity of a snapshot (checks its record exists and has a state).
     */
    public boolean verifyIntegrity(UUID id) {
        SnapshotRecord record = snapshots.get(id);
        if (record == null) return false;
        // A record that exists but holds a null state fails the check.
        return record.state() != null;
    }

    /**
     * Restore a snapshot — returns whether it was found.
     *
     * <p>Marks the lifecycle as RESTORED; the snapshot stays stored.
     */
    public boolean restore(UUID id) {
        SnapshotRecord record = snapshots.get(id);
        if (record == null) {
            DiagnosticsService diag = getDiagnostics();
            if (diag != null) {
                diag.log("snapshot", "ERROR", "Cannot restore snapshot " + id + ": not found");
            }
            return false;
        }
        // Only the lifecycle mark changes; the record stays, so getSnapshot still returns its
        // state.
        lifecycle.put(id, SnapshotLifecycle.RESTORED);
        return true;
    }

    /**
     * Destroy a snapshot — releases all memory and storage.
     */
    public void destroy(UUID id) {
        snapshots.remove(id);
        contexts.remove(id);
        storage.remove(id);
        // Same removal as releaseSnapshot; only the lifecycle mark differs.
        lifecycle.put(id, SnapshotLifecycle.DESTROYED);
    }

    /**
     * Get all snapshots for a chunk position.
     */
    public List<SnapshotRecord> getByChunk(Object chunkPos) {
        return storage.getByChunk(chunkPos);
    }

    /**
     * Remove all snapshots for a chunk position.
     */
    public List<SnapshotRecord> removeByChunk(Object chunkPos) {
        // Storage chooses the records by chunk key and already drops its own index entries, so the
        // loop only clears the manager's maps.
        List<SnapshotRecord> removed = storage.removeByChunk(chunkPos);
        for (SnapshotRecord record : removed) {
            snapshots.remove(record.transactionId());
            contexts.remove(record.transactionId());
            lifecycle.put(record.transactionId(), SnapshotLifecycle.DESTROYED);
        }
        return removed;
    }

    /**
     * Get the underlying SnapshotRecord for inspection.
     */
    public SnapshotRecord getRecord(UUID id) {
        // Returns the stored record object itself, or null if absent.
        return snapshots.get(id);
    }

    /**
     * Clear all storage.
     */
    public void clear() {
        snapshots.clear();
        contexts.clear();
        storage.clear();
        // Lifecycle entries are cleared too, so afterwards every id reports DESTROYED.
        lifecycle.clear();
    }

    private DiagnosticsService getDiagnostics() {
        try {
            // Any exception, including IllegalArgumentException for an unregistered service,
            // becomes null.
            return Bootstrap.getRegistry().get(DiagnosticsService.class);
        } catch (Exception e) {
            // Diagnostics not available
            return null;
        }
    }
}
