/*
 * Extension that captures a state object as a snapshot keyed by transaction UUID and restores it
 * later; canHandle reports which states it accepts.
 */
package com.pridanix.api.extension;

import java.util.UUID;

public interface SnapshotProvider extends ExtensionPoint {
    Object createSnapshot(UUID transactionId, Object state);
    void restoreSnapshot(UUID transactionId, Object snapshot);
    boolean canHandle(Object state);
}
