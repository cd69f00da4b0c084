package com.pridanix.core.registration;

/**
 * BlockRegistration — records an optimistic block change.
 * Each record stores: position, previous state, registered state, attached face.
 */
public record BlockRegistration(
    Object pos,
    Object previous,
    Object registered,
    Object face
)
{
}
