/*
 * Holds registration plans in a priority queue keyed by transaction id and releases them a bounded
 * batch at a time on each tick, publishing an executed event for each plan released. enqueue adds
 * a plan to three shared structures (the queue, the active map and the expiry map), and cancel,
 * tick and removeExpired take it out again, so a plan counts as pending only while its id is in
 * activePlans. Each tick first purges expired plans, publishing an expired event for each, and
 * then polls the queue. The event bus and diagnostics are optional, and every use of them is
 * guarded against null.
 */
package com.pridanix.core.scheduler;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.events.EventBus;
import com.pridanix.api.events.HeroEvent;
import com.pridanix.api.registration.RegistrationPlan;
import com.pridanix.api.scheduler.RegistrationScheduler;
import com.pridanix.core.Bootstrap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RegistrationSchedulerImpl implements RegistrationScheduler {

    /**
     * Time budget per tick of five milliseconds; it is checked before each poll, so a plan polled
     * just under the limit still runs and a tick can overrun by one publish.
     */
    private static final long MAX_TICK_NANOS = 5_000_000;
    /**
     * At most 20 plans are published per tick; plans skipped as cancelled or expired, and plans
     * whose publish throws, do not count toward this limit.
     */
    private static final int MAX_BATCH = 20;

    /**
     * PriorityBlockingQueue polls its least element first, so the plan whose priority has the
     * smallest level() leaves first; plans of equal level have no guaranteed order.
     */
    private final PriorityBlockingQueue<ScheduledPlan> queue;
    /**
     * Maps transaction id to its scheduled entry; presence here marks a plan as still pending, and
     * enqueue uses it to reject a second plan for an id that is already waiting.
     */
    private final Map<Object, ScheduledPlan> activePlans = new ConcurrentHashMap<>();
    /**
     * Deadline per id in System.nanoTime units, tested as now > deadline.
     */
    private final Map<Object, Long> expiryMap = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final EventBus eventBus;
    private final DiagnosticsService diagnostics;

    public RegistrationSchedulerImpl() {
        this.queue = new PriorityBlockingQueue<>(64,
            Comparator.comparingInt(p -> p.priority.level()));

        EventBus bus = null;
        DiagnosticsService diag = null;
        // Both services come from the bootstrap registry; if a lookup throws, the catch leaves
        // that service and any not yet looked up as null rather than failing construction.
        try {
            bus = Bootstrap.getRegistry().get(EventBus.class);
            diag = Bootstrap.getRegistry().get(DiagnosticsService.class);
        } catch (Exception ignored) {}
        this.eventBus = bus;
        this.diagnostics = diag;
    }

    @Override
    public void enqueue(RegistrationPlan plan) {
        if (plan == null || plan.transaction() == null) return;
        Object id = plan.transaction().getId();

        // A duplicate id is ignored while its first plan is pending; once that plan runs, is
        // cancelled or expires, the id can be enqueued again.
        if (activePlans.containsKey(id)) return;

        Priority priority = resolvePriority(plan);
        ScheduledPlan sp = new ScheduledPlan(plan, priority, System.nanoTime());
        queue.offer(sp);
        activePlans.put(id, sp);
        // plans expire five seconds after being enqueued
        expiryMap.put(id, System.nanoTime() + 5_000_000_000L);

        if (diagnostics != null) {
            diagnostics.log("scheduler", "DEBUG", "Enqueued plan " + id);
        }
    }

    @Override
    public void cancel(Object transactionId) {
        ScheduledPlan removed = activePlans.remove(transactionId);
        if (removed != null) {
            // queue.remove finds the entry by record equality on plan, priority and enqueue time,
            // matching the instance stored in activePlans.
            queue.remove(removed);
            expiryMap.remove(transactionId);
            if (diagnostics != null) {
                diagnostics.log("scheduler", "INFO", "Cancelled plan " + transactionId);
            }
        }
    }

    @Override
    public void tick() {
        long start = System.nanoTime();
        // Expired plans are purged first so they cannot use up the batch count or the time budget.
        removeExpired();

        int processed = 0;
        while (processed < MAX_BATCH && !queue.isEmpty()) {
            long elapsed = System.nanoTime() - start;
            if (elapsed > MAX_TICK_NANOS) break;

            ScheduledPlan sp = queue.poll();
            if (sp == null) break;

            Object id = sp.plan.transaction().getId();
            // Entries still queued after a cancel, or whose deadline passed after removeExpired
            // ran, are dropped here without being published.
            if (!activePlans.containsKey(id) || isExpired(id)) {
                continue;
            }

            try {
                if (eventBus != null) {
                    eventBus.publish(new PlanExecutedEvent(sp.plan));
                }
                // Removal follows the publish; if publish throws, the catch still clears both
                // maps, so a failed plan is dropped rather than retried.
                activePlans.remove(id);
                expiryMap.remove(id);
                processed++;
            } catch (Exception e) {
                if (diagnostics != null) {
                    diagnostics.log("scheduler", "ERROR", "Plan execution failed: " + e.getMessage());
                }
                activePlans.remove(id);
                expiryMap.remove(id);
            }
        }
    }

    @Override
    public int pendingCount() { return queue.size(); }

    public int activeCount() { return activePlans.size(); }

    private void removeExpired() {
        long now = System.nanoTime();
        List<Object> expired = new ArrayList<>();
        for (var entry : expiryMap.entrySet()) {
            // Keys are collected first and removed in a second pass instead of during iteration
            // over expiryMap.
            if (now > entry.getValue()) {
                expired.add(entry.getKey());
            }
        }
        for (Object id : expired) {
            ScheduledPlan sp = activePlans.remove(id);
            // A null result means another call already removed this id, so no second event or log
            // entry is produced.
            if (sp != null) {
                queue.remove(sp);
                expiryMap.remove(id);
                if (eventBus != null) {
                    eventBus.publish(new PlanExpiredEvent(sp.plan));
                }
                if (diagnostics != null) {
                    diagnostics.log("scheduler", "WARN", "Plan expired: " + id);
                }
            }
        }
    }

    private boolean isExpired(Object id) {
        Long expiry = expiryMap.get(id);
        return expiry != null && System.nanoTime() > expiry;
    }

    private Priority resolvePriority(RegistrationPlan plan) {
        if (plan == null || plan.transaction() == null) return NORMAL;
        String strat = plan.reconciliationStrategy();
        // Checks run in this order and the first case-sensitive substring match wins:
        // "inventory_block" is CRITICAL, "entity" is HIGH, and null or an unmatched string such as
        // "sound" is LOW.
        if (strat != null && (strat.contains("inventory") || strat.contains("rollback"))) return CRITICAL;
        if (strat != null && (strat.contains("block") || strat.contains("entity"))) return HIGH;
        if (strat != null && (strat.contains("gui") || strat.contains("redstone"))) return NORMAL;
        return LOW;
    }

    private record ScheduledPlan(RegistrationPlan plan, Priority priority, long enqueueTime) {}

    /**
     * Published by tick for each released plan; the timestamp is wall-clock milliseconds taken at
     * construction, and the event reports itself as not cancelable and in the POST phase.
     */
    public static class PlanExecutedEvent implements HeroEvent {
        private final RegistrationPlan plan;
        private final long timestamp;
        public PlanExecutedEvent(RegistrationPlan plan) {
            this.plan = plan;
            this.timestamp = System.currentTimeMillis();
        }
        public RegistrationPlan getPlan() { return plan; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }

    /**
     * Published by removeExpired for each purged plan, with the same timestamp, phase and
     * non-cancelable settings as PlanExecutedEvent.
     */
    public static class PlanExpiredEvent implements HeroEvent {
        private final RegistrationPlan plan;
        private final long timestamp;
        public PlanExpiredEvent(RegistrationPlan plan) {
            this.plan = plan;
            this.timestamp = System.currentTimeMillis();
        }
        public RegistrationPlan getPlan() { return plan; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public boolean isCancelable() { return false; }
        @Override public EventPhase getPhase() { return EventPhase.POST; }
    }
}
