/*
 * Holds rollback data per transaction id in two maps: prepareRollback stores the previous-state
 * and context snapshots, executeRollback reads them back, and finalizeRollback removes both. The
 * calls are meant to run in that order, because executeRollback does nothing for an id with no
 * stored metadata.
 */
package com.pridanix.core.rollback;

import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.RollbackProvider;
import com.pridanix.api.registration.RollbackStrategy;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine-side implementation of the RollbackProvider contract.
 * Keeps rollback metadata and context per transaction and executes rollbacks from them.
 */
public class RollbackProviderImpl implements RollbackProvider {

    private final ConcurrentHashMap<UUID, Object> metadataStore = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Object> contextStore = new ConcurrentHashMap<>();

    @Override
    public void prepareRollback(ActionTransaction transaction) {
        UUID id = transaction.getId();
        // A second prepare for the same id overwrites both entries. ConcurrentHashMap rejects null
        // values, so a null snapshot makes put throw NullPointerException.
        metadataStore.put(id, transaction.getPreviousStateSnapshot());
        contextStore.put(id, transaction.getContextSnapshot());
    }

    @Override
    public void executeRollback(ActionTransaction transaction, RollbackStrategy strategy) {
        UUID id = transaction.getId();
        Object metadata = metadataStore.get(id);
        // Covers ids that were never prepared and ids already finalized or cleared.
        if (metadata == null) return;

        Object context = contextStore.get(id);

        // equals on the constant is false for null and for every other strategy, so only CUSTOM
        // reaches performCustomRestore.
        if (RollbackStrategy.CUSTOM.equals(strategy)) {
            performCustomRestore(transaction, metadata, context);
        }
    }

    @Override
    public void finalizeRollback(UUID transactionId) {
        metadataStore.remove(transactionId);
        contextStore.remove(transactionId);
    }

    private void performCustomRestore(ActionTransaction transaction, Object metadata, Object context) {
    }

    public boolean hasPending(UUID transactionId) {
        // Pending means prepared and not yet finalized, judged from the metadata map alone.
        return metadataStore.containsKey(transactionId);
    }

    public int getPendingCount() {
        return metadataStore.size();
    }

    public void clear() {
        metadataStore.clear();
        contextStore.clear();
    }
}
