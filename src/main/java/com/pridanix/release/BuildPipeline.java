/*
 * Tracks an eight-stage build as immutable boolean flags, together with static analysis results
 * and release metadata. createDefault starts a pipeline with every stage false, withCompletedStage
 * returns a copy with one chosen flag set, and isComplete reports whether all eight flags are set.
 * Instances are never mutated, so each stage completion must be kept by holding on to the returned
 * record. Stage order isn't enforced: stages may be marked in any order, and marking one twice
 * changes nothing.
 */
package com.pridanix.release;

import java.time.Instant;
import java.util.List;

/**
 * Build pipeline definition and release metadata.
 */
public record BuildPipeline(
    boolean codeFormatting,
    boolean staticAnalysis,
    boolean compileCore,
    boolean compileAdapters,
    boolean unitTests,
    boolean integrationTests,
    boolean packageJar,
    boolean publish,
    List<StaticAnalysisCheck> staticAnalysisChecks,
    ReleaseMetadata metadata
) {

    /**
     * Rejects a null check list or null metadata with IllegalArgumentException, so every
     * constructed pipeline, including each copy from withCompletedStage, carries non-null values
     * for both.
     */
    public BuildPipeline {
        if (staticAnalysisChecks == null) throw new IllegalArgumentException("staticAnalysisChecks must not be null");
        if (metadata == null) throw new IllegalArgumentException("metadata must not be null");
    }

    public record StaticAnalysisCheck(
        String name,
        boolean passed,
        String message
    ) {}

    public record ReleaseMetadata(
        String gitCommit,
        long timestamp,
        String engineVersion,
        String supportedMc,
        String apiVersion
    ) {
        /**
         * Requires the commit and the three version strings to be non-null; timestamp is a
         * primitive and can't be null, and empty strings pass.
         */
        public ReleaseMetadata {
            if (gitCommit == null) throw new IllegalArgumentException("gitCommit must not be null");
            if (engineVersion == null) throw new IllegalArgumentException("engineVersion must not be null");
            if (supportedMc == null) throw new IllegalArgumentException("supportedMc must not be null");
            if (apiVersion == null) throw new IllegalArgumentException("apiVersion must not be null");
        }
    }

    /**
     * One constant per stage flag, declared in the same order as the record components;
     * withCompletedStage maps each constant to its flag.
     */
    public enum BuildStage {
        CODE_FORMATTING,
        STATIC_ANALYSIS,
        COMPILE_CORE,
        COMPILE_ADAPTERS,
        UNIT_TESTS,
        INTEGRATION_TESTS,
        PACKAGE_JAR,
        PUBLISH
    }

    /**
     * Passing null for any of the four strings fails inside the ReleaseMetadata constructor with
     * IllegalArgumentException before any pipeline is built.
     */
    public static BuildPipeline createDefault(String gitCommit, String engineVersion,
                                              String supportedMc, String apiVersion) {
        // The timestamp is read from the system clock in epoch milliseconds at creation, so
        // metadata from two calls may differ.
        var meta = new ReleaseMetadata(
            gitCommit,
            Instant.now().toEpochMilli(),
            engineVersion,
            supportedMc,
            apiVersion
        );

        // Every check starts marked passed with an empty message; the list from List.of is
        // unmodifiable.
        var checks = List.of(
            new StaticAnalysisCheck("Unused Imports", true, ""),
            new StaticAnalysisCheck("Nullability", true, ""),
            new StaticAnalysisCheck("API Compat", true, ""),
            new StaticAnalysisCheck("Forbidden Dependencies", true, ""),
            new StaticAnalysisCheck("Mixin Validation", true, "")
        );

        // All eight stage flags start false, so isComplete stays false until each stage has been
        // completed.
        return new BuildPipeline(
            false, false, false, false,
            false, false, false, false,
            checks,
            meta
        );
    }

    /**
     * Reads only the eight stage flags; the passed values in staticAnalysisChecks don't affect the
     * result.
     */
    public boolean isComplete() {
        return codeFormatting && staticAnalysis
            && compileCore && compileAdapters
            && unitTests && integrationTests
            && packageJar && publish;
    }

    /**
     * Copies every component and replaces only the flag matching the stage with true, sharing the
     * same check list and metadata. The switch covers all eight constants, so it needs no default,
     * and a null stage throws NullPointerException. For example, completing CODE_FORMATTING and
     * then PUBLISH on a default pipeline leaves six flags false, and isComplete stays false.
     */
    public BuildPipeline withCompletedStage(BuildStage stage) {
        return switch (stage) {
            case CODE_FORMATTING -> new BuildPipeline(
                true,
                staticAnalysis,
                compileCore,
                compileAdapters,
                unitTests,
                integrationTests,
                packageJar,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case STATIC_ANALYSIS -> new BuildPipeline(
                codeFormatting,
                true,
                compileCore,
                compileAdapters,
                unitTests,
                integrationTests,
                packageJar,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case COMPILE_CORE -> new BuildPipeline(
                codeFormatting,
                staticAnalysis,
                true,
                compileAdapters,
                unitTests,
                integrationTests,
                packageJar,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case COMPILE_ADAPTERS -> new BuildPipeline(
                codeFormatting,
                staticAnalysis,
                compileCore,
                true,
                unitTests,
                integrationTests,
                packageJar,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case UNIT_TESTS -> new BuildPipeline(
                codeFormatting,
                staticAnalysis,
                compileCore,
                compileAdapters,
                true,
                integrationTests,
                packageJar,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case INTEGRATION_TESTS -> new BuildPipeline(
                codeFormatting,
                staticAnalysis,
                compileCore,
                compileAdapters,
                unitTests,
                true,
                packageJar,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case PACKAGE_JAR -> new BuildPipeline(
                codeFormatting,
                staticAnalysis,
                compileCore,
                compileAdapters,
                unitTests,
                integrationTests,
                true,
                publish,
                staticAnalysisChecks,
                metadata
            );
            case PUBLISH -> new BuildPipeline(
                codeFormatting,
                staticAnalysis,
                compileCore,
                compileAdapters,
                unitTests,
                integrationTests,
                packageJar,
                true,
                staticAnalysisChecks,
                metadata
            );
        };
    }
}
