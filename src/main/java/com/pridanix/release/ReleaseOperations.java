/*
 * Bundles release operations data: distribution targets, a release checklist, a version number, a
 * support policy and maintenance tasks. forVersion assembles the default bundle from small factory
 * methods, taking only the three version numbers from the caller. Every part is an immutable
 * record or an enum, so marking checklist items done means building a new ReleaseChecklist.
 */
package com.pridanix.release;

import java.util.List;

/**
 * Release operations guidelines and maintenance tasks.
 */
public record ReleaseOperations(
    List<DistributionTarget> distributionTargets,
    ReleaseChecklist checklist,
    VersionNumber version,
    SupportPolicy supportPolicy,
    MaintenanceTasks maintenanceTasks
) {

    public enum DistributionTarget {
        MODRINTH,
        CURSEFORGE,
        GITHUB
    }

    public record ReleaseChecklist(
        boolean testsPass,
        boolean docsUpdated,
        boolean versionsVerified,
        boolean noCriticalIssues,
        boolean apiReviewed
    ) {
        /**
         * True only when all five items are true, so the empty() checklist is never ready.
         */
        public boolean isReady() {
            return testsPass && docsUpdated && versionsVerified
                && noCriticalIssues && apiReviewed;
        }

        public static ReleaseChecklist empty() {
            return new ReleaseChecklist(false, false, false, false, false);
        }
    }

    public record VersionNumber(
        int major,
        int minor,
        int patch
    ) {
        @Override
        public String toString() {
            // Joins the numbers with dots, so (1, 2, 3) gives 1.2.3; no range check is made, so
            // (-1, 0, 0) gives -1.0.0.
            return major + "." + minor + "." + patch;
        }
    }

    public record SupportPolicy(
        boolean criticalBugsImmediate,
        boolean performanceHighPriority,
        boolean compatibilityBeforeNewMc
    ) {
        public static SupportPolicy defaultPolicy() {
            return new SupportPolicy(true, true, true);
        }
    }

    public record MaintenanceTasks(
        boolean crashReports,
        boolean versionAdapters,
        boolean diagnostics,
        boolean tests,
        boolean docs
    ) {
        public static MaintenanceTasks all() {
            return new MaintenanceTasks(true, true, true, true, true);
        }
    }

    /**
     * Lists all three targets in declaration order and starts with an empty, not-ready checklist.
     */
    public static ReleaseOperations forVersion(int major, int minor, int patch) {
        return new ReleaseOperations(
            List.of(DistributionTarget.MODRINTH, DistributionTarget.CURSEFORGE, DistributionTarget.GITHUB),
            ReleaseChecklist.empty(),
            new VersionNumber(major, minor, patch),
            SupportPolicy.defaultPolicy(),
            MaintenanceTasks.all()
        );
    }
}
