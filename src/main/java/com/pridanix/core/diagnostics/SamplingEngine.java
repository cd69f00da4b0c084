package com.pridanix.core.diagnostics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Adaptive sampling engine that adjusts diagnostics sampling rate
 * based on system load.
 */
public class SamplingEngine {

    private static final int DEFAULT_SAMPLE_INTERVAL_MS = 50;
    private static final int MIN_SAMPLE_INTERVAL_MS = 10;
    private static final int MAX_SAMPLE_INTERVAL_MS = 1000;
    /**
     * Only load strictly above 0.85 counts as high. Exactly 0.85 tightens the interval.
     */
    private static final double LOAD_THRESHOLD = 0.85; // 85% load threshold

    private final AtomicInteger sampleIntervalMs = new AtomicInteger(DEFAULT_SAMPLE_INTERVAL_MS);
    private final AtomicLong lastSampleTime = new AtomicLong(System.currentTimeMillis());
    private volatile double currentLoad;

    /**
     * Check if sampling should occur now.
     */
    public boolean shouldSample() {
        long now = System.currentTimeMillis();
        long last = lastSampleTime.get();
        // The window restarts at the time of this sample, so a single caller gets at most one true
        // per interval.
        if (now - last >= sampleIntervalMs.get()) {
            lastSampleTime.set(now);
            return true;
        }
        return false;
    }

    /**
     * Report current system load to adjust sampling.
     * @param loadFactor 0.0 to 1.0 representing system load
     */
    public void reportLoad(double loadFactor) {
        // The load is stored as given, without clamping to 0.0..1.0.
        currentLoad = loadFactor;
        // Each report doubles or halves the interval within 10..1000 ms. From 50, high load gives
        // 100, 200, 400, 800, then 1000. Low load gives 25, 12, then 10.
        if (loadFactor > LOAD_THRESHOLD) {
            // Widen sampling interval under load
            int current = sampleIntervalMs.get();
            int next = Math.min(current * 2, MAX_SAMPLE_INTERVAL_MS);
            sampleIntervalMs.set(next);
        } else {
            // Tighten sampling when load is low
            int current = sampleIntervalMs.get();
            int next = Math.max(current / 2, MIN_SAMPLE_INTERVAL_MS);
            sampleIntervalMs.set(next);
        }
    }

    /**
     * Get current sampling interval in milliseconds.
     */
    public int getSampleIntervalMs() {
        return sampleIntervalMs.get();
    }

    /**
     * Get current system load.
     */
    public double getCurrentLoad() {
        return currentLoad;
    }

    /**
     * Set sample interval directly, clamped to the allowed range.
     */
    public void setSampleIntervalMs(int intervalMs) {
        // Example: 5 becomes 10 and 5000 becomes 1000.
        sampleIntervalMs.set(Math.max(MIN_SAMPLE_INTERVAL_MS,
                Math.min(MAX_SAMPLE_INTERVAL_MS, intervalMs)));
    }
}
