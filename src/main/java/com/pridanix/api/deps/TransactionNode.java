/*
 * Immutable transaction graph node holding its parent and child ids, state and creation tick.
 */
package com.pridanix.api.deps;

import java.util.Set;

public record TransactionNode(
        Object transactionId,
        Set<Object> parentIds,
        Set<Object> childIds,
        String currentState,
        long creationTick
) {}
