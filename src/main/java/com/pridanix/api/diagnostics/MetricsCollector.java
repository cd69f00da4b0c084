/*
 * Contract for accumulating named counters, values and nanosecond timings, read back as a snapshot
 * map and reset.
 */
package com.pridanix.api.diagnostics;

import java.util.Map;

public interface MetricsCollector {
    void increment(String name);
    void record(String name, Number value);
    void timing(String name, long durationNanos);
    Map<String, Number> snapshot();
    void reset();
}
