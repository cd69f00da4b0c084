package com.pridanix.api.registration;

/**
 * Outcomes of reconciling a transaction.
 */
public enum ReconciliationResult {
    COMMITTED,
    ROLLED_BACK,
    /**
     * Neither committed nor rolled back; the transaction stays open for now.
     */
    DEFERRED
}
