package com.pridanix.core.snapshot;

import com.pridanix.api.snapshot.SnapshotRecord;

import java.util.UUID;

/**
 * Factory for creating SnapshotRecord instances.
 */
public class SnapshotFactory {

    /**
     * Create a block snapshot record.
     */
    public static SnapshotRecord createBlockSnapshot(UUID txId, Object originalState, Object pos, Object world) {
        // System.nanoTime is only comparable with other nanoTime readings in the same JVM, not
        // with wall-clock time.
        return new SnapshotRecord(txId, originalState, world, System.nanoTime(), SnapshotRecord.SnapshotType.BLOCK, pos);
    }

    /**
     * Create an entity snapshot record.
     */
    public static SnapshotRecord createEntitySnapshot(UUID txId, Object entityState, Object entityId) {
        // entityId is passed as both context and chunk position, so storage groups entity
        // snapshots by entityId.toString().
        return new SnapshotRecord(txId, entityState, entityId, System.nanoTime(), SnapshotRecord.SnapshotType.ENTITY, entityId);
    }

    /**
     * Create a generic snapshot record.
     */
    public static SnapshotRecord createSnapshot(UUID txId, Object state, Object context, SnapshotRecord.SnapshotType type) {
        return new SnapshotRecord(txId, state, context, System.nanoTime(), type);
    }
}
