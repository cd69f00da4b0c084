/*
 * Five severity grades carried by DiagnosticRecord, declared from DEBUG up to CRITICAL.
 */
package com.pridanix.api.diagnostics;

public enum Severity {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
