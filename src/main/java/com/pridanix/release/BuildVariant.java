/*
 * Enumerates three build variants; ReleaseManager stores one per instance.
 */
package com.pridanix.release;

public enum BuildVariant {
    DEV,
    BETA,
    RELEASE
}
