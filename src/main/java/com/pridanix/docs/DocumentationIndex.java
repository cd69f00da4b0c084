/*
 * Describes the project's documentation as eight fixed layers, each with a name, a description and
 * a list of topic titles, plus a list of cross-references and a set of switches for generated
 * material. createDefault builds the standard index from literal values. The records only hold
 * data and check some of their inputs for null.
 */
package com.pridanix.docs;

import java.util.List;

/**
 * Documentation index.
 * Holds all documentation layers and cross-references.
 */
public record DocumentationIndex(
    DocumentationLayer userGuide,
    DocumentationLayer installation,
    DocumentationLayer config,
    DocumentationLayer developer,
    DocumentationLayer api,
    DocumentationLayer architecture,
    DocumentationLayer migration,
    DocumentationLayer troubleshooting,
    List<String> crossReferences,
    AutoGenerationConfig autoGeneration
) {

    /**
     * Only crossReferences and autoGeneration are checked here, so any of the eight layer
     * components may still be null. Lists are stored by reference as given, so a caller's mutable
     * list stays shared with the record.
     */
    public DocumentationIndex {
        if (crossReferences == null) {
            throw new IllegalArgumentException("crossReferences must not be null");
        }
        if (autoGeneration == null) {
            throw new IllegalArgumentException("autoGeneration must not be null");
        }
    }

    /**
     * Every field must be non-null, but an empty name, an empty description or an empty topic list
     * is accepted.
     */
    public record DocumentationLayer(String name, String description, List<String> topics) {
        public DocumentationLayer {
            if (name == null) {
                throw new IllegalArgumentException("name must not be null");
            }
            if (description == null) {
                throw new IllegalArgumentException("description must not be null");
            }
            if (topics == null) {
                throw new IllegalArgumentException("topics must not be null");
            }
        }
    }

    /**
     * Five independent on/off switches. Nothing in this record reads them, so their effect depends
     * on whatever consumes the index.
     */
    public record AutoGenerationConfig(
        boolean javadocs,
        boolean apiIndex,
        boolean packageDiagrams,
        boolean configReference,
        boolean versionMatrix
    ) {}

    /**
     * Creates a default DocumentationIndex with all standard layers.
     */
    public static DocumentationIndex createDefault() {
        // Arguments follow the record's component order, so each layer lands in the slot of the
        // same name. Cross-references start empty and every generation switch is on. List.of makes
        // all of these lists unmodifiable.
        return new DocumentationIndex(
            new DocumentationLayer("User Guide", "End-user documentation for using PridaNix",
                List.of("Installation", "Configuration", "Usage")),
            new DocumentationLayer("Installation", "Installation guide for various Minecraft versions and loaders",
                List.of("Fabric", "Quilt", "Requirements")),
            new DocumentationLayer("Config", "Configuration reference for all settings",
                List.of("Registration", "Rendering", "Compatibility", "Debug")),
            new DocumentationLayer("Developer", "Developer guide for extending PridaNix",
                List.of("Extension SDK", "Custom Rules", "Version Adapters")),
            new DocumentationLayer("API", "API reference for PridaNix",
                List.of("Events", "Services", "Diagnostics", "Registration")),
            new DocumentationLayer("Architecture", "Architecture overview of PridaNix",
                List.of("Engine", "Pipeline", "Modules")),
            new DocumentationLayer("Migration", "Migration guide between versions",
                List.of("1.21", "1.22", "1.23", "1.24", "1.25", "1.26", "26.1", "26.2")),
            new DocumentationLayer("Troubleshooting", "Troubleshooting common issues",
                List.of("Compatibility", "Performance", "Errors")),
            List.of(),
            new AutoGenerationConfig(true, true, true, true, true)
        );
    }
}
