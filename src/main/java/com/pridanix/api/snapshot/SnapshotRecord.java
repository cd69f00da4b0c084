/*
 * Captured state and context of one transaction, with its capture time, kind and optional chunk
 * position; the five-argument constructor leaves the chunk position null.
 */
package com.pridanix.api.snapshot;

import java.util.UUID;

public record SnapshotRecord(UUID transactionId, Object state, Object context, 
                              long captureTime, SnapshotType type, Object chunkPos)
{
    public SnapshotRecord(UUID transactionId, Object state, Object context, 
                           long captureTime, SnapshotType type)
    {
        this(transactionId, state, context, captureTime, type, null);
    }

    public enum SnapshotType
    {
        BLOCK,
        ENTITY,
        INVENTORY,
        GUI,
        EFFECT
    }
}
