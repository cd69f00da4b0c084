/*
 * Tracks queue activity with thread-safe counters: how many entries are pending and the highest
 * that count reached, and how many were enqueued, dequeued, expired, committed or rolled back,
 * along with the total time dequeued entries waited. recordEnqueue raises the pending count and
 * the peak, while recordDequeue and recordExpired lower the pending count, so it stays balanced
 * only if each enqueue is matched by one of those two. snapshot turns the totals into a read-only
 * map that adds the average wait in milliseconds and reports the oldest enqueue time as -1 when
 * none is recorded.
 */
package com.pridanix.core.transaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class QueueDiagnostics {
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private final AtomicInteger peakPending = new AtomicInteger(0);
    private final AtomicLong totalEnqueued = new AtomicLong(0);
    private final AtomicLong totalCompleted = new AtomicLong(0);
    private final AtomicLong totalExpired = new AtomicLong(0);
    private final AtomicLong totalCommitted = new AtomicLong(0);
    private final AtomicLong totalRolledBack = new AtomicLong(0);
    private final AtomicLong totalQueueTimeNanos = new AtomicLong(0);
    /**
     * Two forms of the oldest enqueue time, both starting at the Long.MAX_VALUE marker for no
     * value. The plain long keeps the smallest value passed to setOldestEnqueueTime and is what
     * the getter and snapshot read, while the AtomicLong holds the most recent value passed.
     */
    private final AtomicLong oldestEnqueueTime = new AtomicLong(Long.MAX_VALUE);
    private long oldestEnqueueTimeNanos = Long.MAX_VALUE;

    public void recordEnqueue() {
        int current = pendingCount.incrementAndGet();
        int peak = peakPending.get();
        // Retries until the peak is at least this thread's count; e.g. pending 6 with peak 5
        // stores 6, but if another thread already stored 7, the re-read ends the loop.
        while (current > peak) {
            if (peakPending.compareAndSet(peak, current)) {
                break;
            }
            peak = peakPending.get();
        }
        totalEnqueued.incrementAndGet();
    }

    public void recordDequeue(long queueTimeNanos) {
        // Only dequeued entries add to totalCompleted and the wait total, so expired entries never
        // affect the average.
        pendingCount.decrementAndGet();
        totalCompleted.incrementAndGet();
        totalQueueTimeNanos.addAndGet(queueTimeNanos);
    }

    public void recordExpired() {
        pendingCount.decrementAndGet();
        totalExpired.incrementAndGet();
    }

    public void recordCommitted() {
        totalCommitted.incrementAndGet();
    }

    public void recordRolledBack() {
        totalRolledBack.incrementAndGet();
    }

    public void setOldestEnqueueTime(long nanos) {
        if (nanos < oldestEnqueueTimeNanos) {
            oldestEnqueueTimeNanos = nanos;
        }
        this.oldestEnqueueTime.set(nanos);
    }

    public void resetOldestIfEmpty() {
        // Puts both oldest-time values back to the Long.MAX_VALUE marker without checking the
        // pending count.
        oldestEnqueueTimeNanos = Long.MAX_VALUE;
        oldestEnqueueTime.set(Long.MAX_VALUE);
    }

    public void setPendingCount(int count) {
        // Overwrites the count directly without touching peakPending, so a value set here above
        // the peak is not reflected in it.
        this.pendingCount.set(count);
    }

    public int getPendingCount() { return pendingCount.get(); }
    public int getPeakPending() { return peakPending.get(); }
    public long getTotalEnqueued() { return totalEnqueued.get(); }
    public long getTotalCompleted() { return totalCompleted.get(); }
    public long getTotalExpired() { return totalExpired.get(); }
    public long getTotalCommitted() { return totalCommitted.get(); }
    public long getTotalRolledBack() { return totalRolledBack.get(); }
    public long getTotalQueueTimeNanos() { return totalQueueTimeNanos.get(); }
    public double getAverageQueueTimeMillis() {
        long completed = totalCompleted.get();
        if (completed == 0) return 0.0;
        // Mean wait converted from nanoseconds, e.g. 4,500,000 ns over 3 completions is 1,500,000
        // ns, which is 1.5 ms.
        return (totalQueueTimeNanos.get() / (double) completed) / 1_000_000.0;
    }
    public long getOldestEnqueueTimeNanos() { return oldestEnqueueTimeNanos; }

    public void reset() {
        pendingCount.set(0);
        peakPending.set(0);
        totalEnqueued.set(0);
        totalCompleted.set(0);
        totalExpired.set(0);
        totalCommitted.set(0);
        totalRolledBack.set(0);
        totalQueueTimeNanos.set(0);
        oldestEnqueueTimeNanos = Long.MAX_VALUE;
        oldestEnqueueTime.set(Long.MAX_VALUE);
    }

    public Map<String, Object> snapshot() {
        Map<String, Object> snap = new HashMap<>();
        snap.put("pendingCount", pendingCount.get());
        snap.put("peakPending", peakPending.get());
        snap.put("totalEnqueued", totalEnqueued.get());
        snap.put("totalCompleted", totalCompleted.get());
        snap.put("totalExpired", totalExpired.get());
        snap.put("totalCommitted", totalCommitted.get());
        snap.put("totalRolledBack", totalRolledBack.get());
        snap.put("averageQueueTimeMillis", getAverageQueueTimeMillis());
        // Each value is read separately, so the map may mix values from slightly different
        // moments, and the Long.MAX_VALUE marker is reported as -1.
        snap.put("oldestEnqueueTimeNanos", oldestEnqueueTimeNanos == Long.MAX_VALUE ? -1 : oldestEnqueueTimeNanos);
        return Collections.unmodifiableMap(snap);
    }
}
