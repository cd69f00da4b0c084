package com.pridanix.core.monitor;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.monitor.PerformanceBudget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Enforces performance budgets and identifies optimization targets.
 *
 * <p>Logs a warning when a subsystem exceeds its budget, checks the total recorded time
 * against 2.0 milliseconds and recommends the next optimization.
 */
public class PerformanceBudgetMonitor {

    /**
     * exceedsBudget compares against this constructor budget; updateBudget changes only what
     * getBudget returns, not the per-subsystem warning limits.
     */
    private final PerformanceBudget budget;
    private final DiagnosticsService diagnostics;
    /**
     * Holds one value per subsystem; a new sample replaces the previous one rather than adding to
     * it.
     */
    private final Map<String, Double> actualTimings = new ConcurrentHashMap<>();
    private final AtomicReference<PerformanceBudget> currentBudget;

    public PerformanceBudgetMonitor(PerformanceBudget budget, DiagnosticsService diagnostics) {
        this.budget = budget;
        this.diagnostics = diagnostics;
        this.currentBudget = new AtomicReference<>(budget);
    }

    public PerformanceBudgetMonitor(DiagnosticsService diagnostics) {
        this(PerformanceBudget.defaultBudget(), diagnostics);
    }

    /**
     * Records a timing sample for a subsystem.
     *
     * @param subsystem the subsystem name
     * @param durationMs duration in milliseconds
     */
    public void recordTiming(String subsystem, double durationMs) {
        // Overwrites the last sample, so the total in isTotalWithinBudget sums only the latest
        // value of each subsystem.
        actualTimings.put(subsystem, durationMs);
        if (exceedsBudget(subsystem, durationMs)) {
            diagnostics.log("budget", "WARN", "Budget exceeded for " + subsystem + ": " + String.format("%.3f", durationMs) + "ms");
        }
    }

    /**
     * Strictly greater than the limit counts as exceeded; names not listed here never warn,
     * although they still count toward the total.
     */
    private boolean exceedsBudget(String subsystem, double actual) {
        return switch (subsystem) {
            case "registrationEngine" -> actual > budget.registrationEngineMs();
            case "transactionManager" -> actual > budget.transactionManagerMs();
            case "snapshotManager" -> actual > budget.snapshotManagerMs();
            case "packetClassification" -> actual > budget.packetClassificationMs();
            case "reconciliation" -> actual > budget.reconciliationMs();
            case "rollback" -> actual > budget.rollbackMs();
            case "debugOverlay" -> actual > budget.debugOverlayMs();
            default -> false;
        };
    }

    /**
     * Returns true if the total correctness overhead is within budget.
     *
     * @return true if total overhead is less than or equal to the maximum budget
     */
    public boolean isTotalWithinBudget() {
        // Any recorded name counts, budgeted or not. For example, 0.5 + 0.8 + 0.9 = 2.2 ms gives
        // false, and an empty map sums to 0 and gives true.
        double total = actualTimings.values().stream().mapToDouble(Double::doubleValue).sum();
        return total <= PerformanceBudget.MAX_TOTAL_MS;
    }

    /**
     * Returns the optimization target that should be prioritized.
     *
     * @return the recommended optimization priority
     */
    public OptimizationPriority nextOptimizationTarget() {
        // Groups subsystems into three buckets; packetClassification and debugOverlay samples play
        // no part in the choice.
        double allocTiming = actualTimings.getOrDefault("registrationEngine", 0.0)
                + actualTimings.getOrDefault("transactionManager", 0.0);
        double snapshotTiming = actualTimings.getOrDefault("snapshotManager", 0.0);
        double algoTiming = actualTimings.getOrDefault("reconciliation", 0.0)
                + actualTimings.getOrDefault("rollback", 0.0);

        // Ties go to ALLOCATIONS, then SNAPSHOT_SIZE, so with no samples at all (every bucket 0.0)
        // the answer is ALLOCATIONS.
        if (allocTiming >= snapshotTiming && allocTiming >= algoTiming) {
            return OptimizationPriority.ALLOCATIONS;
        } else if (snapshotTiming >= algoTiming) {
            return OptimizationPriority.SNAPSHOT_SIZE;
        } else {
            return OptimizationPriority.ALGORITHMS;
        }
    }

    /**
     * Always reports that an optimization was applied.
     *
     * @return true
     */
    public boolean applyOptimization() {
        return true;
    }

    public enum OptimizationPriority {
        ALLOCATIONS, SNAPSHOT_SIZE, ALGORITHMS
    }

    public Map<String, Double> getActualTimings() {
        // Returns an immutable snapshot, so later recordings or a reset do not change a map
        // already handed out.
        return Map.copyOf(actualTimings);
    }

    public PerformanceBudget getBudget() {
        return currentBudget.get();
    }

    public void updateBudget(PerformanceBudget newBudget) {
        this.currentBudget.set(newBudget);
    }

    /**
     * Clears samples only; the budgets are left as they are.
     */
    public void reset() {
        actualTimings.clear();
    }
}
