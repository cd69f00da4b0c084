package com.pridanix.api.registration;

/**
 * Plan describing how a transaction is handled, snapshotted and reconciled.
 */
public record RegistrationPlan(
        ActionTransaction transaction,
        String handlerClass,
        String snapshotStrategy,
        String reconciliationStrategy
) {
}
