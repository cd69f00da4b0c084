/*
 * Immutable diagnostic entry tagging a message with its transaction id, tick, subsystem and
 * severity.
 */
package com.pridanix.api.diagnostics;

public record DiagnosticRecord(
        long transactionId,
        long tick,
        String subsystem,
        String message,
        Severity severity
) {}
