/*
 * Holds an ordered map of metric values together with a timestamp, set once in the constructor and
 * never modified afterwards. merge and diff combine two snapshots into a new one and leave both
 * inputs unchanged.
 */
package com.pridanix.core.metrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetricSnapshot {

    private final Map<String, Long> values;
    private final long timestamp;

    public MetricSnapshot(Map<String, Long> values, long timestamp) {
        // Copied so later changes to the caller's map do not show here, and the caller's iteration
        // order is kept.
        this.values = new LinkedHashMap<>(values);
        this.timestamp = timestamp;
    }

    public long getValue(String name) {
        return values.getOrDefault(name, 0L);
    }

    public Map<String, Long> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public int size() {
        return values.size();
    }

    public MetricSnapshot merge(MetricSnapshot other) {
        Map<String, Long> merged = new LinkedHashMap<>(this.values);
        for (Map.Entry<String, Long> entry : other.values.entrySet()) {
            // Values of shared names are summed and names new to this snapshot are appended: {a=2,
            // b=3} merged with {b=4, c=1} gives {a=2, b=7, c=1}.
            merged.merge(entry.getKey(), entry.getValue(), Long::sum);
        }
        return new MetricSnapshot(merged, Math.max(this.timestamp, other.timestamp));
    }

    public MetricSnapshot diff(MetricSnapshot previous) {
        Map<String, Long> diff = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : this.values.entrySet()) {
            // A name missing from previous counts as 0, and names only in previous are dropped:
            // current a=10 against previous a=4 gives a=6.
            long prevVal = previous.values.getOrDefault(entry.getKey(), 0L);
            diff.put(entry.getKey(), entry.getValue() - prevVal);
        }
        return new MetricSnapshot(diff, this.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MetricSnapshot)) return false;
        MetricSnapshot that = (MetricSnapshot) o;
        return timestamp == that.timestamp && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        int result = values.hashCode();
        result = 31 * result + (int)(timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MetricSnapshot{timestamp=" + timestamp + ", values=" + values + "}";
    }
}
