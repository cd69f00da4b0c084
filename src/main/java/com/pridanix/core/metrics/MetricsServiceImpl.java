/*
 * Exposes metrics through two maps keyed by name: one holds a MetricValue per metric with its
 * description and type, the other holds the live count. registerMetric fills both maps, and the
 * update methods act only on names that have a slot. snapshot reads only the live counts, while
 * getMetric returns the stored MetricValue, which only the single-step increment refreshes.
 */
package com.pridanix.core.metrics;

import com.pridanix.api.metrics.MetricsService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MetricsServiceImpl implements MetricsService {

    private final ConcurrentHashMap<String, MetricValue> metrics = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> values = new ConcurrentHashMap<>();

    @Override
    public Map<String, MetricValue> getRegistry() {
        return Collections.unmodifiableMap(metrics);
    }

    @Override
    public Map<String, Number> snapshot() {
        // Reads only the live slots, so the counts here can be newer than the MetricValue returned
        // by getMetric.
        ConcurrentHashMap<String, Number> result = new ConcurrentHashMap<>();
        for (var entry : values.entrySet()) {
            result.put(entry.getKey(), entry.getValue().get());
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public void reset() {
        // Both maps are emptied, so names must be registered again; until then record and
        // increment do nothing for them.
        metrics.clear();
        values.clear();
    }

    @Override
    public MetricValue getMetric(String name) {
        return metrics.get(name);
    }

    @Override
    public void registerMetric(String name, String description) {
        MetricValue existing = metrics.get(name);
        if (existing == null) {
            MetricValue.MetricType type = MetricValue.MetricType.COUNTER;
            // Type comes from the description text: "Heap gauge" gives GAUGE, "Tick timing" gives
            // TIMING, anything else COUNTER; a description containing both words gives GAUGE
            // because that check runs first.
            if (description.toLowerCase().contains("gauge")) {
                type = MetricValue.MetricType.GAUGE;
            } else if (description.toLowerCase().contains("timing")) {
                type = MetricValue.MetricType.TIMING;
            }
            metrics.putIfAbsent(name, new MetricValue(0L, description, type));
            values.computeIfAbsent(name, k -> new AtomicLong());
        }
    }

    public void record(String name, long value) {
        AtomicLong slot = values.get(name);
        if (slot != null) {
            slot.set(value);
        }
    }

    public void increment(String name) {
        AtomicLong slot = values.get(name);
        if (slot != null) {
            slot.incrementAndGet();
        }
        MetricValue mv = metrics.get(name);
        if (mv != null && slot != null) {
            // Replaces the entry with a copy holding the current count, unless a reset removed it
            // meanwhile. record and increment by delta skip this, so getMetric can show an older
            // value.
            metrics.replace(name, mv, new MetricValue(slot.get(), mv.description(), mv.type()));
        }
    }

    public void increment(String name, long delta) {
        AtomicLong slot = values.get(name);
        if (slot != null) {
            slot.addAndGet(delta);
        }
    }
}
