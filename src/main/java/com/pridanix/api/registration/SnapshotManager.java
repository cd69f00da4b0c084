package com.pridanix.api.registration;

import java.util.UUID;

/**
 * Creates and releases state snapshots used for rollback.
 */
public interface SnapshotManager {
    UUID createSnapshot(UUID transactionId, Object stateKey, Object value);
    Object getSnapshot(UUID transactionId);
    Object getContext(UUID transactionId);
    void releaseSnapshot(UUID transactionId);
    /**
     * Releases by entity ID, unlike the per-transaction release above.
     */
    void releaseAll(UUID entityId);
    int getActiveCount();
}
