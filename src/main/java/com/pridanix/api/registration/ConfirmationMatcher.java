package com.pridanix.api.registration;

/**
 * Strategy interface for server confirmation matching.
 */
public interface ConfirmationMatcher {

    /**
     * Check if the confirmation matches the pending action.
     *
     * @param pending      The pending action transaction
     * @param confirmation The server confirmation data
     * @return true if this confirmation matches the action
     */
    boolean matches(ActionTransaction pending, Object confirmation);

    /**
     * Get the confirmation result type.
     *
     * @param pending      The pending action transaction
     * @param confirmation The server confirmation data
     * @return The confirmation result
     */
    ConfirmationResult resolve(ActionTransaction pending, Object confirmation);

    /**
     * Confirmation resolution result.
     */
    enum ConfirmationResult {
        /** Action fully confirmed */
        CONFIRMED,
        /** Partial match - needs additional confirmation */
        PARTIALLY_CONFIRMED,
        /** Rejected by server */
        REJECTED,
        /** Confirmation pending */
        DEFERRED
    }
}
