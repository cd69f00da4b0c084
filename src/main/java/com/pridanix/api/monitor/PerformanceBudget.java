package com.pridanix.api.monitor;

/**
 * Immutable record enforcing the 2.0ms hard performance budget.
 *
 * <p>PridaNixEngine subsystem budgets:
 * <ul>
 *   <li>RegistrationEngine budget: 0.5 ms per tick
 *   <li>TransactionManager budget: 0.3 ms per tick
 *   <li>SnapshotManager budget:    0.4 ms per tick
 *   <li>Debug overlay budget:      0.1 ms per tick
 *   <li>Packet classification:     0.2 ms per tick
 *   <li>Reconciliation:            0.3 ms per tick
 *   <li>Rollback processing:       0.2 ms per tick
 * </ul>
 *
 * <p><b>Hard cap (MANDATORY): 2.0 ms total engine overhead per tick</b>
 */
public record PerformanceBudget(
  double registrationEngineMs,
  double transactionManagerMs,
  double snapshotManagerMs,
  double packetClassificationMs,
  double reconciliationMs,
  double rollbackMs,
  double debugOverlayMs
  ) {

  /** Total maximum budget for all PridaNix subsystems combined — must not exceed 2.0 ms. */
  public static final double MAX_TOTAL_MS = 2.0;

  /**
   * Only negative values are rejected, so a total above MAX_TOTAL_MS still constructs and callers
   * must check isWithinBudget. NaN also passes, because comparisons with NaN are false.
   */
  public PerformanceBudget {
    if (registrationEngineMs < 0)
      throw new IllegalArgumentException("registrationEngineMs must be >= 0");
    if (transactionManagerMs < 0)
      throw new IllegalArgumentException("transactionManagerMs must be >= 0");
    if (snapshotManagerMs < 0)
      throw new IllegalArgumentException("snapshotManagerMs must be >= 0");
    if (packetClassificationMs < 0)
      throw new IllegalArgumentException("packetClassificationMs must be >= 0");
    if (reconciliationMs < 0)
      throw new IllegalArgumentException("reconciliationMs must be >= 0");
    if (rollbackMs < 0)
      throw new IllegalArgumentException("rollbackMs must be >= 0");
    if (debugOverlayMs < 0)
      throw new IllegalArgumentException("debugOverlayMs must be >= 0");
  }

  /** Sum of all subsystem budgets. Must be <= {@link #MAX_TOTAL_MS}. */
  public double totalMs() {
    // A new component must be added here and to the constructor checks, or it escapes both.
    return registrationEngineMs + transactionManagerMs + snapshotManagerMs
      + packetClassificationMs + reconciliationMs + rollbackMs + debugOverlayMs;
  }

  /** Returns {@code true} if the total budget is within the 2.0 ms hard cap. */
  public boolean isWithinBudget() {
    // Inclusive: a total equal to MAX_TOTAL_MS counts as within budget, while an infinite
    // component makes this false.
    return totalMs() <= MAX_TOTAL_MS;
  }

  /**
   * Creates a default budget fitting exactly within the 2.0 ms hard cap:
   * registration=0.5, transaction=0.3, snapshot=0.4, classification=0.2,
   * reconciliation=0.3, rollback=0.2, debugOverlay=0.1  →  total=2.0 ms
   */
  public static PerformanceBudget defaultBudget() {
    // Arguments bind by position and all are doubles, so swapping two still compiles; keep them in
    // component order.
    return new PerformanceBudget(
      0.5,   // registrationEngineMs
      0.3,   // transactionManagerMs
      0.4,   // snapshotManagerMs
      0.2,   // packetClassificationMs
      0.3,   // reconciliationMs
      0.2,   // rollbackMs
      0.1    // debugOverlayMs  →  total = 2.0 ms exactly
    );
  }
}
