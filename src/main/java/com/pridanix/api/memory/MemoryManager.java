/*
 * Reports active transaction and snapshot counts, estimated memory use and a metric map, and runs
 * leak checks.
 */
package com.pridanix.api.memory;

import java.util.Map;

public interface MemoryManager {
    int getActiveTransactionCount();
    int getSnapshotCount();
    long getEstimatedMemoryUsage();
    void checkLeaks();
    Map<String, Number> getMemoryMetrics();
}
