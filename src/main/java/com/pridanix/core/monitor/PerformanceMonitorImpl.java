package com.pridanix.core.monitor;

import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.monitor.TimingSnapshot;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Concrete performance monitor implementation backed by atomic counters and synchronized rolling windows.
 *
 * <p>Tracks per-tick durations, registration durations, reconciliation durations, rollback durations,
 * snapshot memory, transaction counts, and confirmation latency using {@link AtomicLong} and {@link Deque}
 * with synchronized access.
 */
public class PerformanceMonitorImpl implements PerformanceMonitor {

    // Tick timing (uses start/end correlation)
    private final AtomicLong tickStartNanos = new AtomicLong();

    // Registration tracking — cumulative
    private final AtomicLong registrationDuration = new AtomicLong();

    // Reconciliation tracking
    private final AtomicLong reconciliationDuration = new AtomicLong();

    // Rollback tracking — cumulative
    private final AtomicLong rollbackDuration = new AtomicLong();

    // Snapshot memory tracking — cumulative
    private final AtomicLong snapshotMemory = new AtomicLong();

    // Transaction tracking
    private final AtomicLong transactionCount = new AtomicLong();

    // Confirmation latency tracking
    private final AtomicLong totalLatency = new AtomicLong();
    /**
     * Divisor for the average confirmation latency; getSnapshot checks it is nonzero before
     * dividing.
     */
    private final AtomicLong confirmedCount = new AtomicLong();

    // Rolling window of last 100 tick durations for averaging
    private final Deque<Long> tickDurations = new ArrayDeque<>(ROLLING_AVERAGE_SIZE);
    // Rolling window of last 100 registration durations
    private final Deque<Long> registrationDurations = new ArrayDeque<>(ROLLING_AVERAGE_SIZE);
    // Rolling window of last 100 rollback durations
    private final Deque<Long> rollbackDurations = new ArrayDeque<>(ROLLING_AVERAGE_SIZE);

    /**
     * Upper bound on each rolling window; the deques drop their oldest entry once a sample pushes
     * them past it.
     */
    private static final int ROLLING_AVERAGE_SIZE = 100;

    // Named metric values
    private final ConcurrentHashMap<String, Long> metrics = new ConcurrentHashMap<>();

    // Spike detection counters
    private final AtomicLong spikeCount = new AtomicLong();

    // Total tick counter
    private final AtomicLong totalTicks = new AtomicLong();

    /**
     * 2,000,000 ns is 2 ms; a registration sample must be strictly above this to count as a spike.
     */
    private static final long REGISTRATION_WARNING_THRESHOLD = 2_000_000L;
    /**
     * 5,000,000 ns is 5 ms; rollback spikes go into the same spikeCount as registration spikes.
     */
    private static final long ROLLBACK_WARNING_THRESHOLD = 5_000_000L;

    @Override
    public void tickStarted() {
        // One shared start time: a second tickStarted before tickCompleted replaces it, so only
        // the most recent start is measured.
        tickStartNanos.set(System.nanoTime());
        totalTicks.incrementAndGet();
    }

    @Override
    public void tickCompleted() {
        long elapsed = System.nanoTime() - tickStartNanos.get();
        // ArrayDeque is not thread-safe, so every read and write, including getAverage and reset,
        // locks the deque itself.
        synchronized (tickDurations) {
            tickDurations.addLast(elapsed);
            // Appending first and then trimming keeps at most 100 samples, the newest last.
            if (tickDurations.size() > ROLLING_AVERAGE_SIZE) {
                tickDurations.removeFirst();
            }
        }
    }

    /**
     * Records a registration duration sample. Multiple calls accumulate.
     *
     * @param nanos the duration in nanoseconds
     */
    public void recordRegistrationDuration(long nanos) {
        // The cumulative total is kept alongside the window; getSnapshot reports the window
        // average, not this sum.
        registrationDuration.addAndGet(nanos);
        synchronized (registrationDurations) {
            registrationDurations.addLast(nanos);
            if (registrationDurations.size() > ROLLING_AVERAGE_SIZE) {
                registrationDurations.removeFirst();
            }
        }
        if (nanos > REGISTRATION_WARNING_THRESHOLD) {
            spikeCount.incrementAndGet();
        }
    }

    /**
     * Records a reconciliation duration sample. Multiple calls accumulate.
     *
     * @param nanos the duration in nanoseconds
     */
    public void recordReconciliationDuration(long nanos) {
        // Reconciliation has no rolling window, so getSnapshot and getMetrics report this running
        // sum as it stands.
        reconciliationDuration.addAndGet(nanos);
    }

    /**
     * Records a rollback duration sample. Multiple calls accumulate.
     *
     * @param nanos the duration in nanoseconds
     */
    public void recordRollbackDuration(long nanos) {
        rollbackDuration.addAndGet(nanos);
        synchronized (rollbackDurations) {
            rollbackDurations.addLast(nanos);
            if (rollbackDurations.size() > ROLLING_AVERAGE_SIZE) {
                rollbackDurations.removeFirst();
            }
        }
        if (nanos > ROLLBACK_WARNING_THRESHOLD) {
            spikeCount.incrementAndGet();
        }
    }

    /**
     * Records snapshot memory usage in bytes.
     *
     * @param bytes the number of bytes
     */
    public void recordSnapshotMemory(long bytes) {
        snapshotMemory.addAndGet(bytes);
    }

    /**
     * Increments the transaction counter.
     */
    public void recordTransaction() {
        transactionCount.incrementAndGet();
    }

    /**
     * Records a confirmation latency sample. Multiple calls accumulate.
     *
     * @param nanos the duration in nanoseconds
     */
    public void recordConfirmationLatency(long nanos) {
        totalLatency.addAndGet(nanos);
        confirmedCount.incrementAndGet();
    }

    /**
     * Returns a {@link TimingSnapshot} built from the current counters.
     *
     * @return timing snapshot
     */
    @Override
    public TimingSnapshot getSnapshot() {
        // The transaction count is narrowed to int, so values above Integer.MAX_VALUE wrap. The
        // latency average uses integer division: 10 ns over 3 confirmations gives 3.
        return new TimingSnapshot(
                getAverage(tickDurations),
                getAverage(registrationDurations),
                reconciliationDuration.get(),
                getAverage(rollbackDurations),
                snapshotMemory.get(),
                (int) transactionCount.get(),
                confirmedCount.get() > 0
                        ? totalLatency.get() / confirmedCount.get()
                        : 0L
        );
    }

    /**
     * Returns a copy of all metrics including built-in averages and spike counters.
     *
     * @return map of metric name to value
     */
    @Override
    public Map<String, Long> getMetrics() {
        // The copy is taken first, so the built-in keys below overwrite any setMetric value stored
        // under the same name.
        Map<String, Long> result = new HashMap<>(metrics);
        TimingSnapshot snap = getSnapshot();
        result.put("avg_tick_duration", snap.tickDuration());
        result.put("avg_registration_duration", snap.registrationDuration());
        result.put("avg_reconciliation_duration", snap.reconciliationDuration());
        result.put("avg_rollback_duration", snap.rollbackDuration());
        result.put("snapshot_memory", snap.snapshotMemory());
        result.put("transaction_count", (long) snap.transactionCount());
        result.put("avg_confirmation_latency", snap.avgConfirmationLatency());
        result.put("spike_count", spikeCount.get());
        result.put("total_ticks", totalTicks.get());
        return result;
    }

    /**
     * Locks the same deque the writers lock. An empty window yields 0, and the division truncates:
     * samples 3 and 4 average to 3.
     */
    private long getAverage(Deque<Long> deque) {
        synchronized (deque) {
            if (deque.isEmpty()) {
                return 0L;
            }
            long sum = 0L;
            for (long v : deque) {
                sum += v;
            }
            return sum / deque.size();
        }
    }

    /**
     * Sets a named metric value.
     *
     * @param name  metric name
     * @param value metric value
     */
    public void setMetric(String name, long value) {
        metrics.put(name, value);
    }

    /**
     * Resets all tracking state.
     */
    public void reset() {
        // Each window is cleared under its own lock; reset as a whole is not atomic, so a sample
        // recorded concurrently may survive it.
        synchronized (tickDurations) {
            tickDurations.clear();
        }
        synchronized (registrationDurations) {
            registrationDurations.clear();
        }
        synchronized (rollbackDurations) {
            rollbackDurations.clear();
        }
        registrationDuration.set(0L);
        reconciliationDuration.set(0L);
        rollbackDuration.set(0L);
        snapshotMemory.set(0L);
        transactionCount.set(0L);
        totalLatency.set(0L);
        confirmedCount.set(0L);
        spikeCount.set(0L);
        totalTicks.set(0L);
        metrics.clear();
    }
}
