/*
 * Holds named long-valued metrics: register creates a definition and a zeroed atomic slot, and the
 * update methods change slots only for names that already have one. snapshot and createSnapshot
 * read the slots in registration order. The reset methods zero the values but keep every
 * definition.
 */
package com.pridanix.core.metrics;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MetricRegistry {

    public enum MetricType {
        COUNTER, GAUGE, TIMING, HISTOGRAM
    }

    public static class MetricDefinition {
        private final String name;
        private final MetricType type;
        private final String description;

        MetricDefinition(String name, MetricType type, String description) {
            this.name = name;
            this.type = type;
            this.description = description;
        }

        public String getName() { return name; }
        public MetricType getType() { return type; }
        public String getDescription() { return description; }
    }

    /**
     * Insertion-ordered, so snapshot and getDefinitions list metrics in the order they were first
     * registered.
     */
    private final Map<String, MetricDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, AtomicLong> values = new ConcurrentHashMap<>();

    public void register(String name, MetricType type, String description) {
        definitions.put(name, new MetricDefinition(name, type, description));
        // Registering a name again replaces its definition but keeps the existing slot and its
        // current value.
        values.computeIfAbsent(name, k -> new AtomicLong());
    }

    /**
     * Names with no slot are ignored without error; both increment overloads follow the same rule.
     */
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
    }

    public void increment(String name, long delta) {
        AtomicLong slot = values.get(name);
        if (slot != null) {
            slot.addAndGet(delta);
        }
    }

    public long getValue(String name) {
        AtomicLong slot = values.get(name);
        // An unknown name also returns 0, which looks the same as a registered metric at zero;
        // isRegistered tells the two apart.
        return slot != null ? slot.get() : 0;
    }

    public Map<String, Long> snapshot() {
        Map<String, Long> snapshot = new LinkedHashMap<>();
        for (String name : definitions.keySet()) {
            AtomicLong slot = values.get(name);
            snapshot.put(name, slot != null ? slot.get() : 0L);
        }
        return snapshot;
    }

    public MetricSnapshot createSnapshot() {
        // Stamped with wall-clock milliseconds, unlike the nanoTime values used elsewhere.
        return new MetricSnapshot(snapshot(), System.currentTimeMillis());
    }

    public MetricDefinition getDefinition(String name) {
        return definitions.get(name);
    }

    public Collection<MetricDefinition> getDefinitions() {
        return Collections.unmodifiableCollection(definitions.values());
    }

    public boolean isRegistered(String name) {
        return definitions.containsKey(name);
    }

    public void reset() {
        // Zero the slots so registered metrics keep recording afterwards
        values.values().forEach(slot -> slot.set(0L));
    }

    public void reset(String name) {
        AtomicLong slot = values.get(name);
        if (slot != null) {
            slot.set(0);
        }
    }
}
