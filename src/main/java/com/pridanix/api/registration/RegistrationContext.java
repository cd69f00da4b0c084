package com.pridanix.api.registration;

/**
 * Immutable context of a registration.
 */
public record RegistrationContext(
        Object action,
        Object world,
        Object player,
        long tick,
        String dimension
) {
}
