/*
 * Identifies a captured snapshot by UUID, with its capture time and type name.
 */
package com.pridanix.api.snapshot;

import java.util.UUID;

public interface SnapshotHandle
{
    UUID getId();
    long getCaptureTime();
    String getType();
}
