/*
 * Point-in-time counters for registrations, transactions, memory and network; times are in
 * nanoseconds and memory sizes in bytes, as the field names state.
 */
package com.pridanix.api.stats;

public record StatisticsSnapshot(
    long registrationTotal,
    long registrationCommits,
    long registrationRollbacks,
    long registrationAvgTimeNanos,
    long transactionsActive,
    long transactionsPeak,
    long transactionsTimeout,
    long memorySnapshotBytes,
    long memoryPoolBytes,
    long memoryCacheBytes,
    long networkLatencyNanos,
    long networkRetries,
    long networkDelayNanos
)
{
}
