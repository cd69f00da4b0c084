package com.pridanix.api.registration;

/**
 * Central action orchestrator.
 * Responsible for validating requests and creating and registering transactions.
 */
public interface ActionManager {
    ActionTransaction createAction(ActionRequest request);
    boolean validate(ActionRequest request);
    void registerTransaction(ActionTransaction transaction);
    /**
     * Capture data is untyped varargs; this signature fixes neither its order nor its types.
     */
    ActionRequest buildRequest(Object... captureData);
    int getCreatedCount();
}
