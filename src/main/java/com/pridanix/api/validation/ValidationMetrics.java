/*
 * Counts of validations, passes and failures, with the mean validation time in nanoseconds.
 */
package com.pridanix.api.validation;

public record ValidationMetrics(int totalValidated, int passed, int failed, long averageTimeNanos)
{
}
