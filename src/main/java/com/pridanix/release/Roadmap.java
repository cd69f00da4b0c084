/*
 * Describes the roadmap as three major-version records of feature flags plus a list of non-goal
 * labels. current() assembles them from each record's factory: the 1.x and 2.x factories set every
 * flag true, while the 3.x one sets the first two flags true and the last three false.
 */
package com.pridanix.release;

import java.util.List;

/**
 * Project roadmap definitions.
 */
public record Roadmap(
    Version1x v1x,
    Version2x v2x,
    Version3x v3x,
    List<String> nonGoals
) {

    public record Version1x(
        boolean coreRegistrationStable,
        boolean basicTransactionSupport,
        boolean singlePlayerWorking,
        boolean inventoryRegistration
    ) {
        public static Version1x current() {
            return new Version1x(true, true, true, true);
        }
    }

    public record Version2x(
        boolean multiplayerRegistration,
        boolean fullBlockEntitySupport,
        boolean redstoneRegistration,
        boolean pluginAPIStable,
        boolean crossVersionSupported
    ) {
        public static Version2x planned() {
            return new Version2x(true, true, true, true, true);
        }
    }

    public record Version3x(
        boolean advancedReconciliation,
        boolean fullModCompatibility,
        boolean smartRegistrationHeuristics,
        boolean distributedRegistration,
        boolean selfOptimizingEngine
    ) {
        /**
         * Only advancedReconciliation and fullModCompatibility are set true here.
         */
        public static Version3x envisioned() {
            return new Version3x(true, true, false, false, false);
        }
    }

    /**
     * The non-goals come from List.of, so the returned roadmap's list is unmodifiable and rejects
     * changes with UnsupportedOperationException.
     */
    public static Roadmap current() {
        return new Roadmap(
            Version1x.current(),
            Version2x.planned(),
            Version3x.envisioned(),
            List.of(
                "Server-side registration modifications",
                "Full vanilla gameplay guarantees",
                "Backward compatibility past 1.21",
                "Real-time multiplayer synchronization",
                "Official mod compatibility guarantees"
            )
        );
    }
}
