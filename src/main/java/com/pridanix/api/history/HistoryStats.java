/*
 * Aggregate history counts per outcome, with mean duration in nanoseconds.
 */
package com.pridanix.api.history;

public record HistoryStats(
        long totalRecords,
        long confirmed,
        long rejected,
        long expired,
        long averageDurationNanos
) {}
