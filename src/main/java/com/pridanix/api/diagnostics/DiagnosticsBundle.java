/*
 * Contract that turns a DiagnosticsRequest into a generated bundle and returns its Path.
 */
package com.pridanix.api.diagnostics;

import java.nio.file.Path;

public interface DiagnosticsBundle {
    Path generate(DiagnosticsRequest request);
}
