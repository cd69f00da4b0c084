/*
 * Collects counters and timings and mirrors the counter side into a MetricRegistry. increment and
 * record update the registry first and then a local AtomicLong per name, while timing only adds to
 * a local LongAdder per name. snapshot copies both local maps into a new HashMap, and
 * createSnapshot reads only the registry. reset empties all three stores, but not atomically, so
 * updates made during a reset can survive in one store and not another.
 */
package com.pridanix.core.services;

import com.pridanix.api.diagnostics.MetricsCollector;
import com.pridanix.core.metrics.MetricRegistry;
import com.pridanix.core.metrics.MetricSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Implementation of {@link MetricsCollector}.
 *
 * <p>Stores counters and timings in thread-safe maps and mirrors counter
 * updates into a {@link MetricRegistry}. Registers predefined metric names:
 * pending_transactions, confirmation_latency, rollback_ratio,
 * registry_size, cleanup_duration, event_dispatch_time,
 * render_overhead, memory_usage.
 */
public class MetricsCollectorImpl implements MetricsCollector {

    /**
     * Counts from increment and values from record share one entry per name: increment("x") twice,
     * then record("x", 5), gives 5, and a further increment gives 6.
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    /**
     * Each entry holds the running sum of all durations added under a name, not a count or an
     * average.
     */
    private final Map<String, LongAdder> timings = new ConcurrentHashMap<>();
    private final MetricRegistry registry = new MetricRegistry();

    public MetricsCollectorImpl() {
        // Eight names are registered with a type and description before any update arrives.
        registry.register("pending_transactions", MetricRegistry.MetricType.GAUGE, "Number of pending transactions");
        registry.register("confirmation_latency", MetricRegistry.MetricType.TIMING, "Confirmation latency in nanos");
        registry.register("rollback_ratio", MetricRegistry.MetricType.GAUGE, "Ratio of rollbacks to confirmations");
        registry.register("registry_size", MetricRegistry.MetricType.GAUGE, "Size of state registry");
        registry.register("cleanup_duration", MetricRegistry.MetricType.TIMING, "Cleanup duration in nanos");
        registry.register("event_dispatch_time", MetricRegistry.MetricType.TIMING, "Event dispatch time in nanos");
        registry.register("render_overhead", MetricRegistry.MetricType.TIMING, "Render overhead in nanos");
        registry.register("memory_usage", MetricRegistry.MetricType.GAUGE, "Memory usage in bytes");
    }

    @Override
    public void increment(String metric) {
        registry.increment(metric);
        // computeIfAbsent creates the counter once per name even under concurrent first use, so no
        // increment is lost.
        counters.computeIfAbsent(metric, k -> new AtomicLong()).incrementAndGet();
    }

    @Override
    public void record(String metric, Number value) {
        // longValue() drops any fraction, so 0.75 is stored as 0. A null value throws
        // NullPointerException here, before either store changes.
        registry.record(metric, value.longValue());
        counters.computeIfAbsent(metric, k -> new AtomicLong()).set(value.longValue());
    }

    @Override
    public void timing(String metric, long nanos) {
        // Timings touch only the local map, so the registry and createSnapshot never see them.
        timings.computeIfAbsent(metric, k -> new LongAdder()).add(nanos);
    }

    @Override
    public Map<String, Number> snapshot() {
        Map<String, Number> result = new HashMap<>();
        for (Map.Entry<String, AtomicLong> entry : counters.entrySet()) {
            result.put(entry.getKey(), entry.getValue().get());
        }
        // Timings are copied after counters, so if a name is used for both, the timing sum
        // overwrites the counter value.
        for (Map.Entry<String, LongAdder> entry : timings.entrySet()) {
            result.put(entry.getKey(), entry.getValue().sum());
        }
        return result;
    }

    @Override
    public void reset() {
        counters.clear();
        timings.clear();
        registry.reset();
    }

    public MetricRegistry getRegistry() {
        return registry;
    }

    /**
     * Reflects increment and record calls only, because timing never writes to the registry.
     */
    public MetricSnapshot createSnapshot() {
        return registry.createSnapshot();
    }
}
