/*
 * Collects named counters, gauges and timings from callers into concurrent maps and turns them
 * into one flat map of numbers on snapshotAndReset. Counters and timings are drained at each
 * snapshot, so each covers the interval since the previous one, while gauges keep their last value
 * until reset clears every name. Snapshot keys carry a type prefix, such as counter.name or
 * timing.name.avg.
 */
package com.pridanix.core.diagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Aggregates metrics in time buckets.
 * Supports counters, gauges, and timing metrics.
 */
public class MetricsAggregator {

    private final Map<String, LongAdder> counters = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> gauges = new ConcurrentHashMap<>();
    private final Map<String, TimingBucket> timings = new ConcurrentHashMap<>();
    /**
     * Time of the latest snapshotAndReset, or of construction before any.
     */
    private volatile long lastBucketTime;

    private static final long BUCKET_WINDOW_MS = 5000; // 5 second buckets

    public MetricsAggregator() {
        this.lastBucketTime = System.currentTimeMillis();
    }

    /**
     * Record a counter increment.
     */
    public void recordCounter(String name, long value) {
        // The adder is created once per name; values sum until the next snapshot.
        counters.computeIfAbsent(name, k -> new LongAdder()).add(value);
    }

    /**
     * Update a gauge value.
     */
    public void recordGauge(String name, long value) {
        // Each call replaces the stored value, so a gauge reports the latest value set, not a sum.
        gauges.put(name, new AtomicLong(value));
    }

    /**
     * Record a timing measurement.
     */
    public void recordTiming(String name, long nanos) {
        timings.computeIfAbsent(name, k -> new TimingBucket()).add(nanos);
    }

    /**
     * Snapshot current metrics and reset buckets.
     */
    public Map<String, Number> snapshotAndReset() {
        Map<String, Number> snapshot = new HashMap<>();
        long now = System.currentTimeMillis();

        // Snapshot counters
        for (Map.Entry<String, LongAdder> entry : counters.entrySet()) {
            long val = entry.getValue().sumThenReset();
            // Counters summing to zero or less in the interval are omitted, though their names
            // stay in the map.
            if (val > 0) {
                snapshot.put("counter." + entry.getKey(), val);
            }
        }

        // Snapshot gauges (don't reset)
        for (Map.Entry<String, AtomicLong> entry : gauges.entrySet()) {
            // Gauges are read without reset, so one set once appears in every later snapshot.
            snapshot.put("gauge." + entry.getKey(), entry.getValue().get());
        }

        // Snapshot timings
        for (Map.Entry<String, TimingBucket> entry : timings.entrySet()) {
            TimingBucket bucket = entry.getValue();
            TimingSnapshot ts = bucket.snapshotAndReset();
            if (ts.count > 0) {
                snapshot.put("timing." + entry.getKey() + ".count", ts.count);
                snapshot.put("timing." + entry.getKey() + ".total", ts.totalNanos);
                // Integer division: three timings totalling 1000 ns give avg 333.
                snapshot.put("timing." + entry.getKey() + ".avg", ts.count > 0 ? ts.totalNanos / ts.count : 0);
                snapshot.put("timing." + entry.getKey() + ".max", ts.maxNanos);
            }
        }

        lastBucketTime = now;
        return snapshot;
    }

    public long getLastBucketTime() {
        return lastBucketTime;
    }

    /**
     * Clear all stored metrics.
     */
    public void reset() {
        // Unlike snapshotAndReset this drops the names themselves, so a cleared gauge stops
        // appearing; lastBucketTime is left as it was.
        counters.clear();
        gauges.clear();
        timings.clear();
    }

    // --- Inner classes ---

    private static class TimingBucket {
        private final LongAdder totalNanos = new LongAdder();
        private final AtomicLong maxNanos = new AtomicLong();
        private final AtomicLong count = new AtomicLong();

        void add(long nanos) {
            totalNanos.add(nanos);
            count.incrementAndGet();
            // Max is the largest value since the last drain; it restarts at 0, so a bucket holding
            // only negative values reports 0.
            maxNanos.updateAndGet(m -> Math.max(m, nanos));
        }

        TimingSnapshot snapshotAndReset() {
            TimingSnapshot snapshot = new TimingSnapshot();
            snapshot.totalNanos = totalNanos.sumThenReset();
            snapshot.count = count.getAndSet(0);
            snapshot.maxNanos = maxNanos.getAndSet(0);
            return snapshot;
        }
    }

    private static class TimingSnapshot {
        long totalNanos;
        long count;
        long maxNanos;
    }
}
