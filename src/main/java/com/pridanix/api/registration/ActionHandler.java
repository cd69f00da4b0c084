/*
 * Contract for a per-ActionType handler: canHandle screens a request, and handle turns it into a
 * transaction that confirm or rollback accepts.
 */
package com.pridanix.api.registration;

/**
 * Domain-specific handler processing an ActionType.
 */
public interface ActionHandler {
    ActionType getActionType();
    boolean canHandle(ActionRequest request);
    ActionTransaction handle(ActionRequest request);
    void confirm(ActionTransaction transaction);
    void rollback(ActionTransaction transaction, RollbackStrategy strategy);
}
