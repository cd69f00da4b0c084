/*
 * Lifecycle states of a transaction plus a table of legal moves: CREATED, QUEUED, REGISTERED and
 * WAITING_FOR_SERVER advance in order, WAITING_FOR_SERVER splits into CONFIRMED or ROLLED_BACK,
 * and both lead only to DESTROYED.
 */
package com.pridanix.api.registration;

import java.util.EnumMap;
import java.util.Set;

/**
 * Represents the lifecycle state of a transaction.
 */
public enum TransactionState {
    CREATED,
    QUEUED,
    REGISTERED,
    WAITING_FOR_SERVER,
    CONFIRMED,
    ROLLED_BACK,
    DESTROYED;

    private static final EnumMap<TransactionState, Set<TransactionState>> VALID_TRANSITIONS = new EnumMap<>(TransactionState.class);
    static {
        VALID_TRANSITIONS.put(CREATED, Set.of(QUEUED));
        VALID_TRANSITIONS.put(QUEUED, Set.of(REGISTERED));
        VALID_TRANSITIONS.put(REGISTERED, Set.of(WAITING_FOR_SERVER));
        VALID_TRANSITIONS.put(WAITING_FOR_SERVER, Set.of(CONFIRMED, ROLLED_BACK));
        VALID_TRANSITIONS.put(CONFIRMED, Set.of(DESTROYED));
        VALID_TRANSITIONS.put(ROLLED_BACK, Set.of(DESTROYED));
        VALID_TRANSITIONS.put(DESTROYED, Set.of());
    }

    public boolean isValidTransition(TransactionState next) {
        Set<TransactionState> allowed = VALID_TRANSITIONS.get(this);
        // Any pair not listed is false: CREATED to REGISTERED fails because QUEUED is skipped, and
        // DESTROYED, with an empty set, never moves.
        return allowed != null && allowed.contains(next);
    }
}
