/*
 * Captures a context into a snapshot handle, which restore and destroy then take.
 */
package com.pridanix.api.snapshot;

public interface SnapshotService
{
    SnapshotHandle capture(Object context);
    void restore(SnapshotHandle handle);
    void destroy(SnapshotHandle handle);
}
