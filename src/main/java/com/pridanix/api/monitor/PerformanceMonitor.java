/*
 * Per-tick timing contract: mark when a tick starts and completes, then read a TimingSnapshot or
 * metrics.
 */
package com.pridanix.api.monitor;

import java.util.Map;

public interface PerformanceMonitor {
    void tickStarted();
    void tickCompleted();
    TimingSnapshot getSnapshot();
    Map<String, Long> getMetrics();
}
