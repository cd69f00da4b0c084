package com.pridanix.api.registration;

/**
 * Returned result of a registration commitment attempt.
 */
public record RegistrationResult(
        boolean success,
        String message,
        Object registeredState
) {
}
