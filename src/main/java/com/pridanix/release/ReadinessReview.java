/*
 * Turns a ten-item readiness checklist and a list of blocking issues into a review with an exit
 * decision. assess is the entry point: it marks all four review areas as reviewed and chooses a
 * passed or a blocked decision.
 */
package com.pridanix.release;

import java.util.List;

/**
 * Release readiness review and decision definitions.
 */
public record ReadinessReview(
    ReviewAreas areas,
    ReadinessChecklist checklist,
    ExitDecision exitDecision
) {

    public record ReviewAreas(
        boolean architecture,
        boolean implementation,
        boolean quality,
        boolean documentation
    ) {
        public boolean allReviewed() {
            return architecture && implementation && quality && documentation;
        }
    }

    public record ReadinessChecklist(
        boolean coreServices,
        boolean registrationEngine,
        boolean transaction,
        boolean snapshot,
        boolean reconciliation,
        boolean rollback,
        boolean versionAdapters,
        boolean compatibility,
        boolean publicApi,
        boolean testPlan
    ) {
        public boolean isReady() {
            return coreServices && registrationEngine && transaction
                && snapshot && reconciliation && rollback
                && versionAdapters && compatibility
                && publicApi && testPlan;
        }
    }

    public record ExitDecision(
        boolean ready,
        List<String> blockingIssues
    ) {
        public static ExitDecision passed() {
            return new ExitDecision(true, List.of());
        }

        /**
         * List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
         * reach the decision; it throws NullPointerException on null elements.
         */
        public static ExitDecision blocked(List<String> issues) {
            return new ExitDecision(false, List.copyOf(issues));
        }
    }

    /**
     * Ready only if every checklist item is true and no issues are given; a null issue list throws
     * NullPointerException. If the checklist isn't ready but the list is empty, the decision is
     * blocked with no issues listed.
     */
    public static ReadinessReview assess(ReadinessChecklist checklist, List<String> blockingIssues) {
        boolean isReady = checklist.isReady() && blockingIssues.isEmpty();
        return new ReadinessReview(
            new ReviewAreas(true, true, true, true),
            checklist,
            isReady ? ExitDecision.passed() : ExitDecision.blocked(blockingIssues)
        );
    }
}
