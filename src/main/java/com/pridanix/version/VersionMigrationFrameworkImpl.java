package com.pridanix.version;

import com.pridanix.api.version.VersionAdapter;
import com.pridanix.api.version.VersionMigrationFramework;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the version migration framework.
 */
public class VersionMigrationFrameworkImpl implements VersionMigrationFramework {

    private final List<MigrationStep> steps;
    private final List<VersionAdapter> adapters;

    public VersionMigrationFrameworkImpl(List<VersionAdapter> adapters) {
        // The caller's list is kept as given, so later changes to it affect isVersionSupported.
        this.adapters = adapters;
        // Immutable and shared by every plan; getSteps() hands it out directly.
        this.steps = List.of(
                new MigrationStep("Create version adapter", "VersionAdapter", true),
                new MigrationStep("Update mappings", "MappingUpdater", true),
                new MigrationStep("Replace packet wrappers", "PacketWrapperReplacer", true),
                new MigrationStep("Update hooks", "HookUpdater", true),
                new MigrationStep("Run tests", "TestRunner", false),
                new MigrationStep("Enable migration", "MigrationEnabler", false)
        );
    }

    @Override
    public boolean isVersionSupported(String mcVersion) {
        for (VersionAdapter adapter : adapters) {
            // The exact match compares against strings such as "1.21+". A null from
            // getSupportedVersion() throws NullPointerException here. Any non-null version passes
            // once a CommonVersionAdapter is in the list.
            if (adapter.getSupportedVersion().equals(mcVersion)) {
                return true;
            }
            if (adapter.isCompatible(mcVersion)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MigrationPlan createPlan(String fromVersion, String toVersion) {
        // Copied so a plan's list can be changed without touching the shared steps. Both version
        // arguments are only recorded; every plan gets the same six steps.
        List<MigrationStep> planSteps = new ArrayList<>(steps);
        return new MigrationPlan(fromVersion, toVersion, planSteps);
    }

    @Override
    public void execute(MigrationPlan plan) {
        // Only validates the steps that a version adapter carries out; the others name their
        // updater or runner. The first invalid step throws IllegalArgumentException and the
        // remaining steps are not checked.
        for (MigrationStep step : plan.steps()) {
            if (step.adapterClass().endsWith("Adapter")) {
                validateStep(step);
            }
        }
    }

    @Override
    public List<MigrationStep> getSteps() {
        return steps;
    }

    /**
     * Treats adapterClass as a simple name, tried first under com.pridanix.api.version and then
     * under com.pridanix.version. Class.forName also runs the found class's static initializers. A
     * found class that is not a VersionAdapter throws straight away without trying the second
     * package. The name "VersionAdapter" passes because the interface is assignable to itself.
     */
    private void validateStep(MigrationStep step) {
        try {
            // Verify the adapter class exists
            Class<?> adapterClass = Class.forName("com.pridanix.api.version." + step.adapterClass());
            if (!VersionAdapter.class.isAssignableFrom(adapterClass)) {
                throw new IllegalArgumentException("Step adapter does not implement VersionAdapter: " + step.adapterClass());
            }
        } catch (ClassNotFoundException e) {
            // Try alternate package
            try {
                Class<?> adapterClass = Class.forName("com.pridanix.version." + step.adapterClass());
                if (!VersionAdapter.class.isAssignableFrom(adapterClass)) {
                    throw new IllegalArgumentException("Step adapter does not implement VersionAdapter: " + step.adapterClass());
                }
            } catch (ClassNotFoundException ex) {
                throw new IllegalArgumentException("Step adapter class not found: " + step.adapterClass(), ex);
            }
        }
    }
}
