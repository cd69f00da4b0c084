/*
 * Collects runtime counters for registrations, transactions, memory and network activity and turns
 * them into a StatisticsSnapshot on demand. Callers feed it through the record, set and
 * increment/decrement methods, each of which touches only its own fields, so updates from many
 * threads need no shared lock. Event counts and time totals use LongAdder and are summed at
 * snapshot time. The transaction peak and memory byte values use AtomicLong because they are
 * overwritten or compared rather than added to. snapshot derives per-event averages from paired
 * total and count adders, and reset zeroes everything except the open-transaction gauge.
 */
package com.pridanix.core.stats;

import com.pridanix.api.stats.StatisticsService;
import com.pridanix.api.stats.StatisticsSnapshot;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

public class StatisticsServiceImpl implements StatisticsService {

    // Registration stats
    private final LongAdder registrationTotal = new LongAdder();
    private final LongAdder registrationCommits = new LongAdder();
    private final LongAdder registrationRollbacks = new LongAdder();
    /**
     * Sum of every timeNanos passed to recordRegistration; snapshot divides it by
     * registrationTotal to give the mean time per registration.
     */
    private final LongAdder registrationTotalTime = new LongAdder();

    // Transaction stats
    private final LongAdder transactionsActive = new LongAdder();
    /**
     * High-water mark of transactionsActive since creation or the last reset; it is only ever
     * raised through compare-and-set, and only reset can lower it.
     */
    private final AtomicLong transactionsPeak = new AtomicLong();
    private final LongAdder transactionsTimeout = new LongAdder();

    // Memory stats
    private final AtomicLong memorySnapshotBytes = new AtomicLong();
    private final AtomicLong memoryPoolBytes = new AtomicLong();
    private final AtomicLong memoryCacheBytes = new AtomicLong();

    // Network stats
    private final LongAdder networkLatencyTotal = new LongAdder();
    private final LongAdder networkLatencyCount = new LongAdder();
    private final LongAdder networkRetries = new LongAdder();
    private final LongAdder networkDelayTotal = new LongAdder();
    private final LongAdder networkDelayCount = new LongAdder();

    @Override
    public StatisticsSnapshot snapshot() {
        // Each sum() is read separately, so a snapshot taken during updates can mix values from
        // slightly different moments. Averages use integer division, e.g. three registrations
        // totalling 10 ns give 3. A zero registration count divides by 1 instead, and a zero
        // network count yields 0.
        return new StatisticsSnapshot(
                registrationTotal.sum(),
                registrationCommits.sum(),
                registrationRollbacks.sum(),
                registrationTotalTime.sum() / (registrationTotal.sum() > 0 ? registrationTotal.sum() : 1),
                transactionsActive.sum(),
                transactionsPeak.get(),
                transactionsTimeout.sum(),
                memorySnapshotBytes.get(),
                memoryPoolBytes.get(),
                memoryCacheBytes.get(),
                networkLatencyCount.sum() > 0 ? networkLatencyTotal.sum() / networkLatencyCount.sum() : 0L,
                networkRetries.sum(),
                networkDelayCount.sum() > 0 ? networkDelayTotal.sum() / networkDelayCount.sum() : 0L
        );
    }

    @Override
    public void reset() {
        registrationTotal.reset();
        registrationCommits.reset();
        registrationRollbacks.reset();
        registrationTotalTime.reset();
        // The active count is a gauge of transactions still open, which a reset does not close;
        // the peak starts again from it.
        transactionsPeak.set(transactionsActive.sum());
        transactionsTimeout.reset();
        memorySnapshotBytes.set(0);
        memoryPoolBytes.set(0);
        memoryCacheBytes.set(0);
        networkLatencyTotal.reset();
        networkLatencyCount.reset();
        networkRetries.reset();
        networkDelayTotal.reset();
        networkDelayCount.reset();
    }

    // --- Recording methods ---

    public void recordRegistration(long timeNanos) {
        registrationTotal.increment();
        registrationTotalTime.add(timeNanos);
    }

    public void recordCommit() {
        registrationCommits.increment();
    }

    public void recordRollback() {
        registrationRollbacks.increment();
    }

    /**
     * Makes a single compare-and-set attempt to lift the peak to the current active count and does
     * not retry, so if another thread changes the peak first, this call leaves it as that thread
     * set it; the active count itself is not changed.
     */
    public void recordTransactionActive() {
        long current = transactionsActive.sum();
        long peak = transactionsPeak.get();
        if (current > peak) {
            transactionsPeak.compareAndSet(peak, current);
        }
    }

    public void recordTransactionTimeout() {
        transactionsTimeout.increment();
    }

    public void setMemorySnapshot(long bytes) {
        memorySnapshotBytes.set(bytes);
    }

    public void setMemoryPool(long bytes) {
        memoryPoolBytes.set(bytes);
    }

    public void setMemoryCache(long bytes) {
        memoryCacheBytes.set(bytes);
    }

    public void recordNetworkLatency(long nanos) {
        networkLatencyTotal.add(nanos);
        networkLatencyCount.increment();
    }

    public void recordNetworkRetry() {
        networkRetries.increment();
    }

    public void recordNetworkDelay(long nanos) {
        networkDelayTotal.add(nanos);
        networkDelayCount.increment();
    }

    public void incrementTransactionsActive() {
        transactionsActive.increment();
        // The sum is read after incrementing, so it may already include other threads' increments;
        // e.g. active 4 and peak 3 swaps the peak to 4, but if another thread stored 5 first the
        // swap fails, both are re-read and the loop exits.
        long current = transactionsActive.sum();
        long peak = transactionsPeak.get();
        // Retry until the peak is at least the current active count
        while (current > peak && !transactionsPeak.compareAndSet(peak, current)) {
            peak = transactionsPeak.get();
            current = transactionsActive.sum();
        }
    }

    public void decrementTransactionsActive() {
        // Leaves the peak untouched, so it keeps the high-water mark after transactions close.
        transactionsActive.decrement();
    }
}
