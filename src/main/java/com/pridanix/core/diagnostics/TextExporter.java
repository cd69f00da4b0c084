/*
 * Renders the same logs and metrics that JsonExporter takes, but as headed plain-text blocks.
 */
package com.pridanix.core.diagnostics;

import java.util.List;
import java.util.Map;

/**
 * Exports diagnostics as plain text: each subsystem's lines under its name, then one
 * "name: value" line per metric.
 */
public class TextExporter {

    public String export(Map<String, List<String>> logs, Map<String, Number> metrics) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : logs.entrySet()) {
            // Sections follow the map's iteration order, and a subsystem with an empty list still
            // gets its header.
            sb.append("== ").append(entry.getKey()).append(" ==\n");
            for (String line : entry.getValue()) {
                sb.append(line).append('\n');
            }
        }
        // The metrics header is written even with no metrics: two empty maps give just "== metrics
        // ==" and a newline.
        sb.append("== metrics ==\n");
        for (Map.Entry<String, Number> entry : metrics.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }
}
