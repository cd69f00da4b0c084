/*
 * Turns engine exceptions into ErrorReport records, keeps them in an in-memory history, logs them
 * through DiagnosticsService and runs a recovery step chosen by category. handle builds the report
 * from the stack trace and context, appends it to the history, logs it and then calls
 * applyRecovery, which callers may also invoke directly. Recovery can pause the shared
 * EngineLifecycle, and it counts ROLLBACK errors in a counter that clearHistory leaves alone.
 */
package com.pridanix.core.error;

import com.pridanix.api.diagnostics.DiagnosticsService;
import com.pridanix.api.error.EngineError;
import com.pridanix.api.error.ErrorReport;
import com.pridanix.core.EngineLifecycle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorHandler {

    private final DiagnosticsService diagnostics;
    private final EngineLifecycle lifecycle;
    /**
     * Copy-on-write so concurrent handle calls can append while getErrorHistory copies the list;
     * it grows until clearHistory is called.
     */
    private final List<ErrorReport> errorHistory = new CopyOnWriteArrayList<>();
    /**
     * Counts every ROLLBACK recovery since construction; nothing in this class resets it.
     */
    private final AtomicInteger rollbackFailureCount = new AtomicInteger();
    private static final int MAX_ROLLBACK_FAILURES = 3;

    public ErrorHandler(DiagnosticsService diagnostics, EngineLifecycle lifecycle) {
        this.diagnostics = diagnostics;
        this.lifecycle = lifecycle;
    }

    public ErrorReport handle(Throwable exception, String subsystem, EngineError category) {
        return handle(exception, subsystem, category, null, null);
    }

    /**
     * A null exception or category throws NullPointerException, at printStackTrace or
     * category.name(); a null transaction id or adapter is recorded as "none".
     */
    public ErrorReport handle(Throwable exception, String subsystem, EngineError category, String transactionId, String activeAdapter) {
        // The whole stack trace, causes included, is rendered to a string so the report keeps it
        // independently of the Throwable.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        String stackTrace = sw.toString();

        // The Minecraft version is read from the minecraft.version system property and becomes
        // "unknown" when that is unset.
        ErrorReport report = new ErrorReport(
            System.currentTimeMillis(),
            subsystem,
            category,
            exception.getClass().getName(),
            stackTrace,
            transactionId != null ? transactionId : "none",
            System.getProperty("minecraft.version", "unknown"),
            activeAdapter != null ? activeAdapter : "none"
        );

        // Stored before logging and recovery, so the report stays in the history even if either of
        // those throws.
        errorHistory.add(report);

        diagnostics.log(subsystem, category.name(), exception.getMessage());

        // Unrecoverable categories get an extra CRITICAL line before the same recovery step.
        if (!category.isRecoverable()) {
            diagnostics.log(subsystem, "CRITICAL", "Unrecoverable error in " + subsystem + ": " + category);
        }
        // Runs for every category, recoverable or not.
        applyRecovery(category);

        return report;
    }

    /**
     * Every case logs under subsystem "error"; a null category throws NullPointerException from
     * the switch.
     */
    public void applyRecovery(EngineError category) {
        switch (category) {
            case REGISTRATION -> {
                diagnostics.log("error", "WARN", "REGISTRATION error: cancelling transaction, restoring snapshot");
                // The engine is paused only from RUNNING; in any other state REGISTRATION just
                // logs the warning.
                if (lifecycle.getState() == EngineLifecycle.State.RUNNING) {
                    lifecycle.pause();
                    diagnostics.log("error", "INFO", "Engine paused for REGISTRATION recovery");
                }
            }
            case ROLLBACK -> {
                // With MAX_ROLLBACK_FAILURES at 3, attempts 1 and 2 log only WARN, while attempt 3
                // and every later one also log the ERROR line.
                int attempt = rollbackFailureCount.incrementAndGet();
                diagnostics.log("error", "WARN", "ROLLBACK error (attempt " + attempt + ")");
                if (attempt >= MAX_ROLLBACK_FAILURES) {
                    diagnostics.log("error", "ERROR", "Repeated rollback failures, disabling rollback");
                }
            }
            case CONFIGURATION -> {
                diagnostics.log("error", "WARN", "CONFIGURATION error: using defaults, continuing startup");
            }
            case INITIALIZATION -> {
                diagnostics.log("error", "ERROR", "INITIALIZATION error: disabling engine, keeping MC running");
            }
            case COMPATIBILITY -> {
                diagnostics.log("error", "WARN", "COMPATIBILITY error: degrading feature gracefully");
            }
            case VALIDATION -> {
                diagnostics.log("error", "WARN", "VALIDATION error: continuing with degraded validation");
            }
            case NETWORK -> {
                diagnostics.log("error", "ERROR", "NETWORK error: attempting reconnection");
            }
            case INTERNAL -> {
                diagnostics.log("error", "CRITICAL", "INTERNAL error: diagnostics notified");
            }
        }
    }

    /**
     * Follows exactly the same path as handle, recording, logging and recovering, but does not
     * return the report.
     */
    public void handleSilently(Throwable exception, String subsystem, EngineError category) {
        handle(exception, subsystem, category);
    }

    public List<ErrorReport> getErrorHistory() {
        // Returns an unmodifiable snapshot, so reports added afterwards do not appear in it.
        return List.copyOf(errorHistory);
    }

    public void clearHistory() {
        errorHistory.clear();
    }

    public int getRollbackFailureCount() {
        return rollbackFailureCount.get();
    }
}
