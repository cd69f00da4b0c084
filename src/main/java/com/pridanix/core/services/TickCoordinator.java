/*
 * Runs seven steps in a fixed order on each tick and shares one budget across them, made of an
 * operation count and the time since the tick started. Each step first checks the budget, then
 * looks up its service in the ServiceRegistry; a missing service is skipped without error.
 * operationsThisTick and tickStartNanos are reset at the start of each tick and are not
 * synchronized, so ticks must run on one thread.
 */
package com.pridanix.core.services;

import com.pridanix.api.monitor.PerformanceMonitor;
import com.pridanix.api.registration.ReconciliationManager;
import com.pridanix.api.registration.RegistrationEngine;
import com.pridanix.api.registration.RendererBridge;
import com.pridanix.api.registration.RollbackEngine;
import com.pridanix.api.registration.SnapshotManager;
import com.pridanix.api.registration.TimeoutManager;
import com.pridanix.api.services.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Tick coordinator with budget enforcement.
 *
 * <p>Each tick runs these operations in order, skipping any once the budget is spent:
 * - pollScheduledRegistrations()
 * - processIncomingConfirmations()
 * - checkTimeouts()
 * - processRollbackAnimations()
 * - releaseExpiredSnapshots()
 * - publishStatistics()
 * - updateDebugOverlay()
 *
 * <p>Budget: max 100 operations or max 1ms of work, whichever comes first.
 */
public class TickCoordinator {

    /**
     * 1,000,000 ns, which is 1 ms, measured from the start of the tick.
     */
    private static final long MAX_WORK_NANOS = 1_000_000L;
    /**
     * Each step adds at most one, so a tick reaches at most 7 operations and the time limit is
     * what cuts steps.
     */
    private static final int MAX_OPERATIONS_PER_TICK = 100;

    private final ServiceRegistry registry;
    private int operationsThisTick;
    private long tickStartNanos;

    public TickCoordinator(ServiceRegistry registry) {
        this.registry = registry;
    }

    /**
     * Execute one tick of operations.
     */
    public void tick() {
        // Reset before the monitor lookup, so that lookup counts against the time budget.
        tickStartNanos = System.nanoTime();
        operationsThisTick = 0;
        // The monitor times the whole tick, skipped steps included.
        PerformanceMonitor monitor = safeGet(PerformanceMonitor.class);
        if (monitor != null) {
            monitor.tickStarted();
        }

        pollScheduledRegistrations();
        processIncomingConfirmations();
        checkTimeouts();
        processRollbackAnimations();
        releaseExpiredSnapshots();
        publishStatistics();
        updateDebugOverlay();
        if (monitor != null) {
            monitor.tickCompleted();
        }
    }

    /**
     * Checked only between steps, so a running step is never interrupted; if reconcile takes 1.2
     * ms, every step after it is skipped.
     */
    private boolean hasBudget() {
        if (operationsThisTick >= MAX_OPERATIONS_PER_TICK) {
            return false;
        }
        long elapsed = System.nanoTime() - tickStartNanos;
        return elapsed < MAX_WORK_NANOS;
    }

    private void pollScheduledRegistrations() {
        if (!hasBudget()) return;
        var re = safeGet(RegistrationEngine.class);
        if (re != null) {
            re.onTick();
        }
        // Counted even when no RegistrationEngine is registered, so an absent service still uses
        // an operation.
        operationsThisTick++;
    }

    private void processIncomingConfirmations() {
        if (!hasBudget()) return;
        var rm = safeGet(ReconciliationManager.class);
        if (rm != null) {
            rm.reconcile();
        }
        operationsThisTick++;
    }

    private void checkTimeouts() {
        if (!hasBudget()) return;
        var tm = safeGet(TimeoutManager.class);
        if (tm != null) {
            tm.onTick();
        }
        operationsThisTick++;
    }

    private void processRollbackAnimations() {
        if (!hasBudget()) return;
        var re = safeGet(RollbackEngine.class);
        if (re != null) {
            re.onTick();
        }
        operationsThisTick++;
    }

    private void releaseExpiredSnapshots() {
        if (!hasBudget()) return;
        var sm = safeGet(SnapshotManager.class);
        // Unlike the other steps, this step counts an operation only when a SnapshotManager is
        // present.
        if (sm != null) {
            sm.getActiveCount();
            operationsThisTick++;
        }
    }

    private void publishStatistics() {
        if (!hasBudget()) return;
        // Counts one operation without calling any service.
        operationsThisTick++;
    }

    private void updateDebugOverlay() {
        if (!hasBudget()) return;
        var renderer = safeGet(RendererBridge.class);
        if (renderer != null) {
            Map<String, Object> metrics = new HashMap<>();
            // Excludes this step: with all six earlier steps counted, the value is 6.
            metrics.put("opsThisTick", operationsThisTick);
            // Measured before the render call, so it leaves out the overlay's own cost.
            metrics.put("tickTimeNanos", System.nanoTime() - tickStartNanos);
            renderer.renderDebugOverlay(metrics);
        }
        operationsThisTick++;
    }

    /**
     * contains is checked first so that a missing service returns null. The catch turns an
     * IllegalArgumentException from either call, such as a service removed between the two calls,
     * into null as well.
     */
    private <T> T safeGet(Class<T> type) {
        try {
            if (!registry.contains(type)) {
                return null;
            }
            return registry.get(type);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
