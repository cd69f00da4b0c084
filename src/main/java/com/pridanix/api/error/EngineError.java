/*
 * Classifies engine failures and answers three policy questions per category; for example ROLLBACK
 * is not recoverable, needs a diagnostics report and can degrade gracefully.
 */
package com.pridanix.api.error;

public enum EngineError {
    CONFIGURATION,
    INITIALIZATION,
    REGISTRATION,
    ROLLBACK,
    VALIDATION,
    COMPATIBILITY,
    NETWORK,
    INTERNAL;
    
    /**
     * With no default branch, a newly added constant will not compile until it is sorted into one
     * of these cases.
     */
    public boolean isRecoverable() {
        return switch (this) {
            case CONFIGURATION, REGISTRATION, VALIDATION, COMPATIBILITY -> true;
            case INITIALIZATION, ROLLBACK, NETWORK, INTERNAL -> false;
        };
    }
    
    /**
     * The default branch makes any unlisted category, new ones included, answer false here and
     * below.
     */
    public boolean requiresDiagnosticsReport() {
        return switch (this) {
            case ROLLBACK, NETWORK, INTERNAL -> true;
            default -> false;
        };
    }
    
    public boolean canDegradeGracefully() {
        return switch (this) {
            case COMPATIBILITY, REGISTRATION, ROLLBACK -> true;
            default -> false;
        };
    }
}
