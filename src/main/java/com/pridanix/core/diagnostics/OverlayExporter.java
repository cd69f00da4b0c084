package com.pridanix.core.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides diagnostic data for overlay rendering.
 */
public class OverlayExporter {

    /**
     * Format current overlay data.
     * @param metrics Current metrics snapshot
     * @param pendingTransactions Pending transaction count
     * @param optimisticBlocks Active optimistic block count
     * @param queueDepth Pending queue depth
     * @param fpsImpact Estimated FPS impact percentage
     * @param timeoutCountdowns Active timeout countdown count
     * @param registryStats Registry statistics string
     * @return Formatted overlay lines
     */
    public List<String> format(
            Map<String, Number> metrics,
            int pendingTransactions,
            int optimisticBlocks,
            int queueDepth,
            double fpsImpact,
            int timeoutCountdowns,
            String registryStats) {

        // Seven fixed lines come first. Then comes one line per metric in the map's iteration
        // order, which has no set order for a HashMap snapshot.
        List<String> lines = new ArrayList<>();
        lines.add("PridaNix Diagnostics");
        lines.add("  Pending Transactions: " + pendingTransactions);
        lines.add("  Optimistic Blocks: " + optimisticBlocks);
        lines.add("  Queue Depth: " + queueDepth);
        // Formatted to one decimal with the default locale, so 12.34 gives "12.3%". Some locales
        // print a comma instead of a point.
        lines.add("  FPS Impact: " + String.format("%.1f", fpsImpact) + "%");
        lines.add("  Timeout Countdowns: " + timeoutCountdowns);
        // Null stats show "N/A", and a null metrics map adds no lines.
        lines.add("  Registry Stats: " + (registryStats != null ? registryStats : "N/A"));

        if (metrics != null) {
            for (Map.Entry<String, Number> entry : metrics.entrySet()) {
                lines.add("  " + entry.getKey() + ": " + entry.getValue());
            }
        }

        return lines;
    }
}
