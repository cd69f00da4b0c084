/*
 * Per-tick measurements: tick, registration, reconciliation and rollback durations, snapshot
 * memory, transaction count and average confirmation latency.
 */
package com.pridanix.api.monitor;

public record TimingSnapshot(
        long tickDuration,
        long registrationDuration,
        long reconciliationDuration,
        long rollbackDuration,
        long snapshotMemory,
        int transactionCount,
        long avgConfirmationLatency
) {}
