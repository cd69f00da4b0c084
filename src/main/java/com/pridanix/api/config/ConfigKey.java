package com.pridanix.api.config;

/**
 * Typed configuration key with default value and description.
 */
public record ConfigKey<T>(
        String name,
        Class<T> type,
        T defaultValue,
        String description
) {}
