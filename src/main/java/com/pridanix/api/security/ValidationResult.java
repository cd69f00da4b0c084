/*
 * Outcome of a security check tagged with its subsystem; success leaves the message null, while
 * failure carries the given reason.
 */
package com.pridanix.api.security;

public record ValidationResult(boolean passed, String message, String subsystem)
{
    public static ValidationResult success(String subsystem)
    {
        return new ValidationResult(true, null, subsystem);
    }

    public static ValidationResult failure(String message, String subsystem)
    {
        return new ValidationResult(false, message, subsystem);
    }
}
