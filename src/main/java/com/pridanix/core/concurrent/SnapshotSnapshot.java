/*
 * Carries one captured snapshot: transaction id, state, context, capture time, type, chunk
 * position and metadata.
 */
package com.pridanix.core.concurrent;

import java.util.Map;
import java.util.UUID;

public record SnapshotSnapshot(
    UUID transactionId,
    Object state,
    Object context,
    long captureTime,
    String type,
    Object chunkPos,
    Map<String, Object> metadata) {
}
