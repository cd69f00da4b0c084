/*
 * Contract for a diagnostics sink: callers write log lines, optionally with a context map, and
 * numeric metrics, then read them back as maps or DiagnosticRecord lists, clear them or flush
 * them.
 */
package com.pridanix.api.diagnostics;

import java.util.List;
import java.util.Map;

public interface DiagnosticsService {
    void log(String subsystem, String level, String message);
    void log(String subsystem, String level, String message, Map<String,Object> context);
    void recordMetric(String name, Number value);
    Map<String, Number> getMetrics();
    Map<String, List<String>> getLogs();
    List<DiagnosticRecord> getRecords();
    void clear();
    void flush();
}
