/*
 * Checks version support and builds a plan from a source to a target version as an ordered list of
 * steps, each naming an adapter class and whether it needs testing.
 */
package com.pridanix.api.version;

import java.util.List;

public interface VersionMigrationFramework
{
    boolean isVersionSupported(String version);
    MigrationPlan createPlan(String sourceVersion, String targetVersion);
    void execute(MigrationPlan plan);
    List<MigrationStep> getSteps();

    record MigrationPlan(String fromVersion, String toVersion, List<MigrationStep> steps) {}
    record MigrationStep(String description, String adapterClass, boolean requiresTest) {}
}
