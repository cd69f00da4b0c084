/*
 * Contract for comparing predicted state with server updates: observeServerUpdate records incoming
 * packets with their tick, and reconcile settles one transaction to COMMITTED, ROLLED_BACK or
 * DEFERRED. The three setters inject its collaborators.
 */
package com.pridanix.api.registration;

import java.util.Map;

/**
 * Reconciles local predicted state against incoming server updates.
 */
public interface ReconciliationManager {
    ReconciliationResult reconcile(ActionTransaction transaction, Object serverAuthorityData);
    boolean isAuthoritative(Object serverUpdate);
    void observeServerUpdate(Object packet, Object context, long tick);
    void reconcile();
    void setTransactionManager(TransactionManager transactionManager);
    void setRollbackEngine(RollbackEngine rollbackEngine);
    void setStateRegistry(StateRegistry stateRegistry);
    int getPendingMatchCount();
    Map<String, Number> getMetrics();
}
