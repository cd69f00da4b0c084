/*
 * Flags choosing whether environment, engine, runtime and log sections go into a bundle, plus the
 * output Path.
 */
package com.pridanix.api.diagnostics;

import java.nio.file.Path;

public record DiagnosticsRequest(
        boolean includeEnvironment,
        boolean includeEngine,
        boolean includeRuntime,
        boolean includeLogs,
        Path outputPath
) {}
