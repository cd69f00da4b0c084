/*
 * Immutable record of one failure: timestamp, subsystem, EngineError category, exception type and
 * stack trace, plus the transaction, version and adapter involved.
 */
package com.pridanix.api.error;

public record ErrorReport(
        long timestamp,
        String subsystem,
        EngineError category,
        String exceptionType,
        String stackTrace,
        String transactionId,
        String mcVersion,
        String activeAdapter
) {}
