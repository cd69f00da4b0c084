/*
 * Immutable outcome of one finished transaction: action type, final state, creation and completion
 * times, duration, world and diagnostics tag, under its own UUID.
 */
package com.pridanix.api.history;

import com.pridanix.api.registration.ActionType;
import com.pridanix.api.registration.TransactionState;

import java.util.UUID;

public record HistoryRecord(
        UUID id,
        UUID transactionId,
        ActionType type,
        TransactionState finalState,
        long created,
        long completed,
        long durationNanos,
        String worldId,
        String diagnosticsTag
) {
    /**
     * Every constructor path runs this step, so a null id becomes a random UUID and no record
     * lacks an id.
     */
    public HistoryRecord {
        if (id == null) id = UUID.randomUUID();
    }
    
    /**
     * Convenience form without an id that passes a fresh random UUID to the canonical constructor.
     */
    public HistoryRecord(UUID transactionId, ActionType type, TransactionState finalState, 
                         long created, long completed, long durationNanos, 
                         String worldId, String diagnosticsTag) {
        this(UUID.randomUUID(), transactionId, type, finalState, created, completed, 
             durationNanos, worldId, diagnosticsTag);
    }
}
