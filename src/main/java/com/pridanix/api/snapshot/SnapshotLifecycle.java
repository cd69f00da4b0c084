/*
 * Snapshot stages from creation, storage, attachment and restore to release and destruction.
 */
package com.pridanix.api.snapshot;

public enum SnapshotLifecycle
{
    CREATED,
    STORED,
    ATTACHED,
    RESTORED,
    RELEASED,
    DESTROYED
}
