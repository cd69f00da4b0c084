/*
 * Gathers network counters from any thread and turns them into a map of averages, a rollback
 * ratio, queue readings and a failure count. Each record method adds to lock-free LongAdder or
 * AtomicInteger fields, and snapshot reads them back; the peak queue size only ever rises.
 */
package com.pridanix.core.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public final class NetworkDiagnostics {

    private final LongAdder totalRtt = new LongAdder();
    private final LongAdder rttCount = new LongAdder();
    private final LongAdder pendingObservations = new LongAdder();
    private final LongAdder totalConfirmationDelay = new LongAdder();
    private final LongAdder confirmationCount = new LongAdder();
    /**
     * Rolled-back outcomes over all recorded outcomes; snapshot divides these two to get
     * rollbackRatio.
     */
    private final LongAdder rollbackRatioNumerator = new LongAdder();
    private final LongAdder rollbackRatioDenominator = new LongAdder();
    private final AtomicInteger queueSize = new AtomicInteger(0);
    private final AtomicInteger peakQueueSize = new AtomicInteger(0);
    private final LongAdder observationFailures = new LongAdder();

    public void recordRtt(long rttNanos) {
        totalRtt.add(rttNanos);
        rttCount.increment();
    }

    /**
     * Adds count to a running total rather than storing a current value, so a negative count
     * lowers it.
     */
    public void recordPendingObservation(int count) {
        pendingObservations.add(count);
    }

    public void recordConfirmationDelay(long delayNanos) {
        totalConfirmationDelay.add(delayNanos);
        confirmationCount.increment();
    }

    public void recordRollback(boolean rolledBack) {
        if (rolledBack) {
            rollbackRatioNumerator.increment();
        }
        rollbackRatioDenominator.increment();
    }

    public void updateQueueSize(int size) {
        // The size replaces the last one reported; it is a reading, not an amount to add.
        queueSize.set(size);
        // Raises the peak by compare-and-set until it is at least the latest reading, re-reading
        // both after each try because other threads may change them; with peak 3 and size 5 the
        // first CAS sets 5 and the loop ends.
        int current = queueSize.get();
        int peak = peakQueueSize.get();
        while (current > peak) {
            peakQueueSize.compareAndSet(peak, current);
            peak = peakQueueSize.get();
            current = queueSize.get();
        }
    }

    public void recordObservationFailure() {
        observationFailures.increment();
    }

    public Map<String, Number> snapshot() {
        Map<String, Number> metrics = new LinkedHashMap<>();
        // Averages use integer division, so 250 ns over 2 samples gives 125, and 0 is reported
        // when nothing was recorded instead of dividing by zero.
        metrics.put("averageRtt", rttCount.sum() > 0 ? totalRtt.sum() / rttCount.sum() : 0L);
        metrics.put("pendingObservations", pendingObservations.sum());
        metrics.put("confirmationDelay", confirmationCount.sum() > 0 ? totalConfirmationDelay.sum() / confirmationCount.sum() : 0L);
        metrics.put("rollbackRatio", rollbackRatioDenominator.sum() > 0
                ? (double) rollbackRatioNumerator.sum() / rollbackRatioDenominator.sum() : 0.0);
        metrics.put("queueSize", queueSize.get());
        metrics.put("peakQueueSize", peakQueueSize.get());
        metrics.put("observationFailures", observationFailures.sum());
        return metrics;
    }
}
