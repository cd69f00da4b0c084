package com.pridanix.api.concurrent;

import java.util.Map;
import java.util.Set;

/**
 * Defines the thread ownership for each subsystem.
 */
public enum ThreadAssignment {
    CLIENT_THREAD,
    BACKGROUND;

    /**
     * Keys are exact, case-sensitive ids. Map.ofEntries rejects duplicate or null entries when the
     * class loads.
     */
    private static final Map<String, ThreadAssignment> SUBSYSTEM_MAP = Map.ofEntries(
        // Client Thread subsystems
        Map.entry("registration", CLIENT_THREAD),
        Map.entry("transaction", CLIENT_THREAD),
        Map.entry("snapshot", CLIENT_THREAD),
        Map.entry("rollback", CLIENT_THREAD),
        Map.entry("reconciliation", CLIENT_THREAD),
        Map.entry("renderer", CLIENT_THREAD),
        Map.entry("input", CLIENT_THREAD),
        // Background subsystems
        Map.entry("log_compression", BACKGROUND),
        Map.entry("diagnostics_bundle", BACKGROUND),
        Map.entry("statistics_aggregation", BACKGROUND),
        Map.entry("documentation_export", BACKGROUND),
        Map.entry("extension_loading", BACKGROUND)
    );

    /**
     * Get required thread assignment for a subsystem; unknown subsystems default to the client thread
     */
    public static ThreadAssignment forSubsystem(String subsystemId) {
        // A null id throws NullPointerException, because maps built by Map.ofEntries reject null
        // lookups.
        return SUBSYSTEM_MAP.getOrDefault(subsystemId, CLIENT_THREAD);
    }

    /**
     * Get the subsystems that run on the BACKGROUND thread
     */
    public static Set<String> backgroundSubsystems() {
        // Written out separately rather than derived from SUBSYSTEM_MAP; the returned set is
        // immutable.
        return Set.of(
            "log_compression", "diagnostics_bundle",
            "statistics_aggregation", "documentation_export",
            "extension_loading"
        );
    }
}
