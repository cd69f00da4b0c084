/*
 * Describes a release acceptance plan as immutable records: an ordered list of integration phase
 * labels plus three groups of boolean flags. Each group reduces to one answer through a method
 * that ANDs every one of its flags. standard() builds the starting plan with all flags false, so
 * progress is recorded by building new records rather than changing existing ones.
 */
package com.pridanix.release;

import java.util.List;

public record AcceptancePlan(
    List<String> integrationPhases,
    AcceptanceTests acceptanceTests,
    AcceptanceCriteria criteria,
    FinalDeliverables deliverables
) {
    public record AcceptanceTests(
        boolean functionalTests,
        boolean stressTests,
        boolean recoveryTests
    ) {
        /**
         * True only when all three test flags are true.
         */
        public boolean allPass() {
            return functionalTests && stressTests && recoveryTests;
        }
    }

    public record AcceptanceCriteria(
        boolean noMemoryLeaks,
        boolean noTransactionLeaks,
        boolean noSnapshotLeaks,
        boolean allTestsPass,
        boolean gameplayVerified,
        boolean crossVersionTestsSucceed,
        boolean noCriticalDiagnostics
    ) {
        public boolean isSatisfied() {
            return noMemoryLeaks && noTransactionLeaks && noSnapshotLeaks
                && allTestsPass && gameplayVerified && crossVersionTestsSucceed
                && noCriticalDiagnostics;
        }
    }

    public record FinalDeliverables(
        boolean releaseJar,
        boolean apiJar,
        boolean source,
        boolean docs,
        boolean changelog,
        boolean diagnosticsReference
    ) {
        public boolean allReady() {
            return releaseJar && apiJar && source && docs && changelog && diagnosticsReference;
        }
    }

    /**
     * Starting plan with four phase labels in order and every flag false, so allPass, isSatisfied
     * and allReady all return false on it.
     */
    public static AcceptancePlan standard() {
        return new AcceptancePlan(
            List.of(
                "Phase 1: Core Services & Configuration",
                "Phase 2: Registration & Transaction Pipeline",
                "Phase 3: Reconciliation & Rollback",
                "Phase 4: Debug Overlay & Diagnostics"
            ),
            new AcceptanceTests(false, false, false),
            new AcceptanceCriteria(false, false, false, false, false, false, false),
            new FinalDeliverables(false, false, false, false, false, false)
        );
    }
}
