/*
 * Contract splitting a rollback into three steps; prepare and execute take the transaction,
 * finalize only its id.
 */
package com.pridanix.api.registration;

import java.util.UUID;

/**
 * Prepares, executes and finalizes rollbacks.
 */
public interface RollbackProvider {
    void prepareRollback(ActionTransaction transaction);
    void executeRollback(ActionTransaction transaction, RollbackStrategy strategy);
    void finalizeRollback(UUID transactionId);
}
