package com.pridanix.util;

import java.util.UUID;

/**
 * Utility for generating and formatting unique identifiers.
 */
public final class IdUtils {

    private IdUtils() {}

    public static UUID get() {
        return UUID.randomUUID();
    }

    public static String toString(UUID uuid) {
        // Drops the four hyphens, turning the 36-character form into 32 hex characters. A null
        // uuid throws NullPointerException.
        return uuid.toString().replace("-", "");
    }
}
