/*
 * Seven stages, declared from CREATED through READY, ACTIVE and COMPLETED, then FAILED and
 * ARCHIVED.
 */
package com.pridanix.api.lifecycle;

public enum LifecyclePhase {
    CREATED,
    INITIALIZING,
    READY,
    ACTIVE,
    COMPLETED,
    FAILED,
    ARCHIVED
}
