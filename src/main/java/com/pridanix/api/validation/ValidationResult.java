/*
 * Outcome of a validation: a pass flag, error messages and elapsed time in nanoseconds.
 */
package com.pridanix.api.validation;

import java.util.List;

public record ValidationResult(boolean passed, List<String> errors, long validationTimeNanos)
{
}
