package com.pridanix.core.transaction;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.ActionTransaction;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.RollbackStrategy;
import com.pridanix.api.registration.TimeoutManager;
import com.pridanix.api.registration.TransactionManager;
import com.pridanix.api.registration.TransactionState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Manages transaction timeouts using a priority queue and tick processing.
 *
 * <p>Usage summary:</p>
 * <ol>
 *   <li>Schedule a transaction with a desired timeout (ticks, converted to ns).</li>
 *   <li>When tick processing reaches the deadline, expired transactions are
 *       rolled back and removed from active tracking.</li>
 *   <li>Late confirmations after timeout are ignored.</li>
 * </ol>
 *
 * <p>Tick scheduling is represented by calling {@link #onTick()}.</p>
 */
public class TimeoutManagerImpl implements TimeoutManager {

    public static final int DEFAULT_TIMEOUT_TICKS = 100;
    public static final int MAX_LIFETIME_TICKS = 600;
    public static final int MAX_HISTORY = 1000;
    /**
     * One tick is 50 ms, so 20 ticks make a second. The 100-tick default gives 5 s, and the
     * 600-tick lifetime cap gives 30 s.
     */
    public static final long TICK_NANOS = 50_000_000L;

    /**
     * Entries are ordered by absolute deadline, so onTick can stop at the first entry that is not
     * yet due. The capacity of 11 only sizes the heap.
     */
    private final PriorityBlockingQueue<TimeoutEntry> queue =
            new PriorityBlockingQueue<>(11, Comparator.comparingLong(e -> e.deadlineNanos));
    private final ConcurrentHashMap<UUID, TimeoutEntry> activeEntries = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<TimeoutEntry> diagnosticHistory = new ConcurrentLinkedDeque<>();
    private final RollbackEngine rollbackEngine;
    private final TransactionManager transactionManager;
    private final EventBus eventBus;
    private final DiagnosticsService diagnosticsService;

    private LongSupplier timeSource = System::nanoTime;

    // Metrics
    private final AtomicInteger expiredCount = new AtomicInteger();
    private final AtomicLong totalWaitNanos = new AtomicLong();
    private final AtomicLong longestWaitNanos = new AtomicLong();
    private final ConcurrentHashMap<Integer, AtomicInteger> timeoutHistogram = new ConcurrentHashMap<>();
    private final AtomicInteger adaptiveTimeoutValue = new AtomicInteger(DEFAULT_TIMEOUT_TICKS);

    // State
    private volatile boolean disconnected = false;

    // Adaptive components (EMA)
    private long smoothedRttNanos = 50_000_000L;      // start assumption
    private long smoothedJitterNanos = 10_000_000L;   // small
    /**
     * Starts at 1 so the loss ratio never divides by zero. Only updateRtt raises it, while onTick
     * raises totalTimeouts.
     */
    private int totalTransactions = 1;
    private int totalTimeouts = 0;

    private long smoothedConfirmationDelayNanos = 100_000_000L;

    public TimeoutManagerImpl(RollbackEngine rollbackEngine,
                              TransactionManager transactionManager,
                              EventBus eventBus,
                              DiagnosticsService diagnosticsService) {
        this.rollbackEngine = rollbackEngine;
        this.transactionManager = transactionManager;
        this.eventBus = eventBus;
        this.diagnosticsService = diagnosticsService;
    }

    /**
     * Set a custom time source (useful for deterministic tests).
     *
     * @param timeSource supplies current nanoTime
     */
    public void setTimeSource(LongSupplier timeSource) {
        this.timeSource = timeSource;
    }

    @Override
    public void schedule(ActionTransaction tx) {
        // Drop scheduling while disconnected
        if (disconnected) {
            return;
        }

        // Determine requested timeout
        int timeoutTicks = Math.min(
                tx.getTimeoutTicks() > 0 ? tx.getTimeoutTicks() : DEFAULT_TIMEOUT_TICKS,
                MAX_LIFETIME_TICKS );
        // timeoutTicks is at most 600 and is widened to long by TICK_NANOS, so 600 ticks give
        // 30,000,000,000 ns without int overflow.
        long baseNanos = timeoutTicks * TICK_NANOS;

        // Adaptive scaling applied to base timeout
        long adaptiveNanos = calculateAdaptiveTimeout(baseNanos);

        // Deadlines are read on the current time source. Switching sources while entries are
        // queued mixes two time scales.
        long deadlineNanos = timeSource.getAsLong() + adaptiveNanos;
        TimeoutEntry entry = new TimeoutEntry(tx, deadlineNanos);
        queue.offer(entry);
        activeEntries.put(tx.getId(), entry);
        diagnosticsService.log("timeout", "INFO", "Scheduled " + tx.getId() + " deadline=" + deadlineNanos);
    }

    @Override
    public void cancel(UUID transactionId) {
        TimeoutEntry entry = activeEntries.remove(transactionId);
        if (entry != null) {
            // O(n) removal
            queue.remove(entry);
            diagnosticsService.log("timeout", "INFO", "Cancelled " + transactionId);
        }
    }

    @Override
    public void onTick() {
        if (disconnected) return;
        long now = timeSource.getAsLong();
        int processedThisTick = 0;
        while (true) {
            TimeoutEntry entry = queue.peek();
            // The queue is ordered by deadline, so the first entry not yet due ends the scan;
            // every entry behind it is later.
            if (entry == null || now < entry.deadlineNanos) break;
            // Takes exactly the peeked entry; a cancel may have removed it since, and then a poll
            // would take the next one.
            if (!queue.remove(entry)) continue;
            // Skip if already cancelled
            if (!activeEntries.containsKey(entry.transaction.getId())) {
                continue;
            }
            // The id is untracked before rollback, so isScheduled is false and cancel does nothing
            // for it from here on.
            activeEntries.remove(entry.transaction.getId());
            ActionTransaction txn = entry.transaction;
            // If already finalized, just ignore
            TransactionState state = txn.getState();
            // Finalized transactions still count as expired, but they add no wait metrics,
            // rollback, event or history entry.
            if (state == TransactionState.CONFIRMED || state == TransactionState.ROLLED_BACK) {
                expiredCount.incrementAndGet();
                diagnosticsService.log("timeout", "INFO", "Late confirmation ignored for " + txn.getId());
                continue;
            }
            // Wait metrics: scheduling time is estimated from the deadline minus the requested timeout
            long scheduledNanos = entry.deadlineNanos - (txn.getTimeoutTicks() * TICK_NANOS);
            // With an arbitrary-origin nanoTime the estimate can be zero or negative. In that case
            // the start is taken as one tick before the deadline.
            if (scheduledNanos <= 0) scheduledNanos = entry.deadlineNanos - TICK_NANOS; // fallback
            long waitNanos = Math.max(0, now - scheduledNanos);
            totalWaitNanos.addAndGet(waitNanos);
            longestWaitNanos.updateAndGet(v -> Math.max(v, waitNanos));
            // Bins are 10 ticks wide: 25 ticks fall in bin 20, and 0 to 9 ticks fall in bin 0.
            int bin = (Math.max(txn.getTimeoutTicks(), 1) / 10) * 10; // histogram bin by 10 ticks
            timeoutHistogram.computeIfAbsent(bin, k -> new AtomicInteger()).incrementAndGet();

            // Freeze detection: lifetime more than twice MAX_LIFETIME
            long elapsedSinceCreation = now - txn.getCreationTimeNanos();
            long maxLifetimeNanos = MAX_LIFETIME_TICKS * TICK_NANOS; // 600 * 50ms = 30s
            // This only logs; the entry expires either way. The threshold is 60 s since creation.
            if (elapsedSinceCreation > maxLifetimeNanos * 2) {
                // log freeze detection
                diagnosticsService.log("timeout", "WARN", "Tick freeze detected for " + txn.getId());
            }

            // Expire
            expiredCount.incrementAndGet();
            if (rollbackEngine != null) {
                // A null strategy falls back to INSTANT. The engine restores the snapshot and moves
                // the transaction to ROLLED_BACK itself; it ignores one that is already there.
                rollbackEngine.rollback(txn, txn.getRollbackStrategy() != null ? txn.getRollbackStrategy() : RollbackStrategy.INSTANT);
            } else if (txn instanceof ActionTransactionImpl impl) {
                // With no engine, only the state, the event and the metrics change. A rejected
                // transition skips the event and history, although expiredCount was already
                // raised.
                try { impl.transition(TransactionState.ROLLED_BACK); } catch (IllegalStateException e) { continue; }
            }
            // This feeds lossWeight in calculateAdaptiveTimeout, which lengthens later deadlines.
            totalTimeouts++;
            eventBus.publish(new TimeoutExpiredEvent(txn));
            diagnosticsService.log("timeout", "WARN", "Expired " + txn.getId());
            addToDiagnosticHistory(entry);
            processedThisTick++;
        }
        if (processedThisTick > 0) {
            diagnosticsService.recordMetric("timeout.expiredPerTick", processedThisTick);
        }
    }

    private void addToDiagnosticHistory(TimeoutEntry entry) {
        diagnosticHistory.addLast(entry);
        // History is bounded at MAX_HISTORY; the oldest expired entry is dropped first.
        if (diagnosticHistory.size() > MAX_HISTORY) {
            diagnosticHistory.pollFirst();
        }
    }

    @Override
    public boolean isScheduled(UUID transactionId) {
        return activeEntries.containsKey(transactionId);
    }

    @Override
    public long getTimeRemaining(UUID transactionId) {
        TimeoutEntry entry = activeEntries.get(transactionId);
        // -1 means the id is not tracked. An overdue entry that onTick has not yet processed
        // reports 0.
        if (entry == null) return -1;
        long remaining = entry.deadlineNanos - timeSource.getAsLong();
        return Math.max(0, remaining);
    }

    @Override
    public int getExpiredCount() {
        return expiredCount.get();
    }

    @Override
    public void clear() {
        queue.clear();
        activeEntries.clear();
        expiredCount.set(0);
        totalWaitNanos.set(0);
        longestWaitNanos.set(0);
        timeoutHistogram.clear();
        diagnosticHistory.clear();
        smoothedRttNanos = 50_000_000L;
        smoothedJitterNanos = 10_000_000L;
        totalTransactions = 1;
        totalTimeouts = 0;
        smoothedConfirmationDelayNanos = 100_000_000L;
        adaptiveTimeoutValue.set(DEFAULT_TIMEOUT_TICKS);
        disconnected = false;
        diagnosticsService.log("timeout", "INFO", "Cleared all state");
    }

    /**
     * Disconnect hook: set disconnected flag and purge everything.
     */
    public void onDisconnect() {
        // The flag is set before purging so schedule and onTick become no-ops; only clear() resets
        // it. Adaptive values, wait metrics and history are kept.
        disconnected = true;
        queue.clear();
        activeEntries.clear();
        expiredCount.set(0);
        diagnosticsService.log("timeout", "INFO", "Disconnect - cleared all timeouts");
    }

    /**
     * World save hook: logs the number of pending timeouts.
     */
    public void onWorldSave() {
        int pending = activeEntries.size();
        diagnosticsService.log("timeout", "INFO", "World save with " + pending + " pending timeouts");
    }

    /**
     * Resource reload hook: reset adaptive baselines.
     */
    public void onResourceReload() {
        adaptiveTimeoutValue.set(DEFAULT_TIMEOUT_TICKS);
        smoothedRttNanos = 50_000_000L;
        smoothedJitterNanos = 10_000_000L;
        totalTimeouts = 0;
        totalTransactions = 1;
        smoothedConfirmationDelayNanos = 100_000_000L;
        diagnosticsService.log("timeout", "INFO", "Resource reload - reset adaptive values");
    }

    /** Update RTT EMA and packet loss ratio inputs. */
    public void updateRtt(long rttNanos) {
        // The EMA weights the old value 0.7 and the new sample 0.3: a smoothed 50 ms and a 150 ms
        // sample give 80 ms. Each sample also raises the loss-ratio denominator.
        smoothedRttNanos = (long)(smoothedRttNanos * 0.7 + rttNanos * 0.3);
        totalTransactions++;
    }

    public void updateJitter(long jitterNanos) {
        smoothedJitterNanos = (long)(smoothedJitterNanos * 0.7 + jitterNanos * 0.3);
    }

    public void updateConfirmationDelay(long delayNanos) {
        smoothedConfirmationDelayNanos = (long)(smoothedConfirmationDelayNanos * 0.7 + delayNanos * 0.3);
    }

    /** Retrieve basic metrics for diagnostics usage. */
    public Map<String, Number> getTimeoutMetrics() {
        Map<String, Number> m = new HashMap<>();
        m.put("expiredCount", expiredCount.get());
        // Divides by expiredCount, which includes finalized entries that added no wait time.
        m.put("averageWaitNanos", expiredCount.get() > 0 ? totalWaitNanos.get() / expiredCount.get() : 0);
        m.put("longestWaitNanos", longestWaitNanos.get());
        m.put("adaptiveTimeoutValue", adaptiveTimeoutValue.get());
        m.put("activeEntries", activeEntries.size());
        m.put("diagnosticHistorySize", diagnosticHistory.size());
        double lossRatio = totalTransactions > 0 ? (double) totalTimeouts / totalTransactions : 0.0;
        m.put("packetLossRatio", lossRatio);
        // Histogram summary: total entries
        int histogramSize = 0;
        for (AtomicInteger v : timeoutHistogram.values()) histogramSize += v.get();
        m.put("histogramTotal", histogramSize);
        return m;
    }

    /** Expose diagnostic history list (copy). */
    public List<TimeoutEntry> getDiagnosticHistory() {
        return new ArrayList<>(diagnosticHistory);
    }

    // ===== Internal helpers =====

    private long calculateAdaptiveTimeout(long baseTimeoutNanos) {
        // Jitter is taken relative to RTT and capped at 1; max(1, ...) guards against a zero or
        // negative RTT. The starting values give 10 ms / 50 ms = 0.2.
        double jitterWeight = Math.min(1.0, smoothedJitterNanos / (double)Math.max(1, smoothedRttNanos));
        double lossWeight = Math.min(1.0, totalTimeouts / (double)Math.max(1, totalTransactions));
        // The factor ranges from 1 to 3. With the starting values it is 1.2, so 100 ticks (5 s)
        // become 6 s and adaptiveTimeoutValue reads 120.
        double adaptiveFactor = 1.0 + jitterWeight + lossWeight; // grows with poor conditions
        long adaptiveNanos = (long)(baseTimeoutNanos * adaptiveFactor);
        // maintain minimum
        adaptiveNanos = Math.max(adaptiveNanos, baseTimeoutNanos);
        // cap to MAX_LIFETIME
        long maxNanos = MAX_LIFETIME_TICKS * TICK_NANOS;
        // The 30 s cap applies after scaling, so a 600-tick request gets no extra time: 600 × 1.2
        // = 36 s is cut to 30 s.
        adaptiveNanos = Math.min(adaptiveNanos, maxNanos);
        // Holds the last computed timeout in ticks and is overwritten on every schedule.
        adaptiveTimeoutValue.set((int)(adaptiveNanos / TICK_NANOS));
        return adaptiveNanos;
    }

    public int getActiveCount() { return activeEntries.size(); }

    // Helper record for entries
    record TimeoutEntry(ActionTransaction transaction, long deadlineNanos) { }

    /** Event emitted when a transaction times out. */
    public static class TimeoutExpiredEvent implements HeroEvent {
        private final ActionTransaction transaction;
        private final long timestamp;
        public TimeoutExpiredEvent(ActionTransaction transaction) {
            this.transaction = transaction; this.timestamp = System.currentTimeMillis();
        }
        public ActionTransaction getTransaction() { return transaction; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }
}
