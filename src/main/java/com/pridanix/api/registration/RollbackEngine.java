/*
 * Contract for undoing mispredicted transactions: one rollback overload takes no strategy, while
 * setters configure a default and per-ActionType strategies. isRollingBack and cancelRollback
 * address a rollback by transaction id.
 */
package com.pridanix.api.registration;

import java.util.Collection;
import java.util.UUID;

/**
 * Reverts local state to correct mispredictions.
 */
public interface RollbackEngine {
    void rollback(ActionTransaction transaction);
    boolean canRollback(ActionTransaction transaction);
    void rollback(ActionTransaction transaction, RollbackStrategy strategy);
    void rollbackAll(Collection<ActionTransaction> transactions);
    void setDefaultStrategy(RollbackStrategy strategy);
    void setStrategy(ActionType actionType, RollbackStrategy strategy);
    boolean isRollingBack(UUID transactionId);
    void onTick();
    void cancelRollback(UUID transactionId);
}
