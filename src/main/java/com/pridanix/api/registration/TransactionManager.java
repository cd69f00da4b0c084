/*
 * Contract for the transaction lifecycle: create builds an ActionTransaction from a request,
 * transition moves it to a new TransactionState and reports success as a boolean, and queries
 * count or list transactions by state.
 */
package com.pridanix.api.registration;

import java.util.Collection;
import java.util.UUID;

/**
 * Controls transaction creation, state transitions and removal.
 */
public interface TransactionManager {
    ActionTransaction create(ActionRequest request);
    void register(ActionTransaction transaction);
    boolean transition(UUID transactionId, TransactionState newState);
    ActionTransaction get(UUID transactionId);
    Collection<ActionTransaction> getAllInState(TransactionState state);
    int getCount(TransactionState state);
    int getPendingCount();
    void remove(UUID transactionId);
    void clear();
    void setActionManager(ActionManager actionManager);
}
